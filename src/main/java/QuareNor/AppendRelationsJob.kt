/*
 * Appends each relation that datahandler.appendToString accepts for firstRelation to SB, each
 * followed by a space, until SB exceeds the permitted length.
 */
package QuareNor

import kotlinx.coroutines.yield

suspend fun appendRelationsJob(concurrentRelations: List<String>, SB: StringBuilder, randomLenghtPermit: Double, datahandler: Datahandler, firstRelation: String) {
    for (secondaryRelation in concurrentRelations) {
        // stop once the collected text is longer than the permitted length
        if(SB.toString().length > randomLenghtPermit && SB.toString().isNotEmpty()){
            break
        }
        // The limit is checked before appending, so SB can overshoot: 9 chars plus "apple " gives
        // 15 against a permit of 10.
        if (datahandler.appendToString(firstRelation, secondaryRelation)) {
            SB.append(secondaryRelation).append(" ")
        }
    }
    yield()
}
