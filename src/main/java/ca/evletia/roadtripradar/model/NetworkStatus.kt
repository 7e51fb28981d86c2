package ca.evletia.roadtripradar.model

/**
 * Snapshot of the device's current active network.
 *
 * @param transport the active transport (Wi-Fi/cellular) or null with no network
 * @param validated whether the network has been validated
 * @param connected whether a network is connected
 */
data class NetworkStatus(
    val transport: NetworkTransport? = null,
    val validated: Boolean = false,
    val connected: Boolean = false,
)
