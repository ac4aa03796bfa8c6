package u

import java.util.concurrent.Executor

/** Runs each task at once on the calling thread. */
enum class m_2 : Executor {
    INSTANCE;

    override fun execute(command: Runnable) = command.run()
}
