/*
 * Holds a network name and a selection flag, defaulting to empty and false.
 */
package com.zalmevik.device.entity

class ScanResultEntity {
    var ssid: String = ""
    var isSelect: Boolean = false
}
