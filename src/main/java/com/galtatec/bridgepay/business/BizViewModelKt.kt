package com.galtatec.bridgepay.business

/** The KYC document keys. A server rejection message
 *  names the ones that have to be taken again. */
private val KYC_DOC_KEYS = listOf(
    "id_front", "id_back", "selfie", "business_permit",
)

/** Keys whose name (without underscores) appears among the
 *  message's letters. */
fun rejectedDocKeys(message: String): Set<String> {
    val m = message.lowercase()
    return KYC_DOC_KEYS.filter {
        // Example: "ID front is blurry" gives letters "idfrontisblurry", which contains "idfront",
        // so {id_front}.
        it.replace("_", "") in m.filter(Char::isLetter)
    }.toSet()
}
