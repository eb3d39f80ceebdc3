package f4

/**
 * The obfuscated name under which the comment view model's resume callbacks take a
 * kotlinx.coroutines channel; it is that channel.
 */
typealias f_2<E> = kotlinx.coroutines.channels.Channel<E>
