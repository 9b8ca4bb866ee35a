package de.be10.carbcam.shared.util

/** Getrennte Subdomain und Port. */
data class TenbeSubdomainParts(val subdomain: String, val port: String)
