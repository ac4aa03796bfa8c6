package H0

class a_2 {
    companion object {
        @JvmStatic
        fun m(builder: StringBuilder, a: String?, b: String?): String = builder.append(a).append(b).toString()
    }
}
