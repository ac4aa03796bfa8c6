package C0

typealias a_2<V> = com.google.common.util.concurrent.ListenableFuture<V>
