/*
 * Carries the five decoded invoice fields from MainActivity to ResultActivity as a Serializable
 * intent extra.
 */
package com.ralvorio.csinvoice

import java.io.Serializable

data class ScanResult(
    val sellerName: String?,
    val sellerTRN: String?,
    val invoiceDate: String?,
    val invoiceTotal: String?,
    val vatTotal: String?
) : Serializable
