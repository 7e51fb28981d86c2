package ca.evletia.roadtripradar.data

/**
 * The one setting that moves every outside server: when the system property
 * `roadtripradar.endpoint` is set (for example `http://127.0.0.1:8080`), a public URL keeps its
 * path and query but takes that scheme, host and port instead. Unset, the public URL stays.
 */
fun endpointUrl(publicUrl: String): String {
    val base = System.getProperty("roadtripradar.endpoint")?.trimEnd('/') ?: return publicUrl
    // "https://host/path?q" → "/path?q": the path starts at the first slash after the authority.
    val afterScheme = publicUrl.substringAfter("://")
    val pathAndQuery = afterScheme.indexOf('/').let { if (it < 0) "" else afterScheme.substring(it) }
    return base + pathAndQuery
}
