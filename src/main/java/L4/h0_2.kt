package L4

typealias h0_2 = kotlinx.coroutines.CoroutineScope
