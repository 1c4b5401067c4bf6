package QuareNor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Blocks the calling thread until appendRelationsJob finishes on the Default dispatcher, so sb
 * holds the full result on return.
 */
fun responseFutures(concurrentRelations : MutableList<String>, sb: StringBuilder, randomLenghtPermit : Double, datahandler: Datahandler, firstRelation : String) {
    runBlocking {
        launch(Dispatchers.Default) {
            appendRelationsJob(concurrentRelations, sb, randomLenghtPermit, datahandler, firstRelation)
        }.join()
    }
}
