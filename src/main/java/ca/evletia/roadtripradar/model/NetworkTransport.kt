/*
 * Names the two transports NetworkStatus reports; null there means no network.
 */
package ca.evletia.roadtripradar.model

enum class NetworkTransport { WIFI, CELLULAR }
