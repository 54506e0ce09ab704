/*
 * Does a host app's part: points DraveRex at a base URL, configures the key unless it is blank and
 * submits one item. Arguments: <baseUrl> <apiKey> <type> <message> [email] [rating] [key=value ...];
 * a blank key, email or rating (" ", as exec:java drops an empty argument) stands for none.
 */
import dev.draverex.kit.DraveRex
import dev.draverex.kit.DraveRexError
import dev.draverex.kit.FeedbackType
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val type = FeedbackType.valueOf(args[2].uppercase())
    DraveRex.defaultApiBaseUrl = args[0]
    if (args[1].isNotBlank()) DraveRex.configure(args[1])
    try {
        runBlocking {
            DraveRex.submit(
                type = type,
                message = args[3],
                email = args.getOrNull(4),
                rating = args.getOrNull(5)?.toIntOrNull(),
                metadata = args.drop(6).associate { it.substringBefore('=') to it.substringAfter('=') },
            )
        }
        println("Sent ${type.displayName}")
    } catch (e: DraveRexError) {
        println("Failed: ${e.message}")
        exitProcess(1)
    }
}
