/*
 * One Wi-Fi network's SSID and whether the user picked it.
 */
package com.zalmevik.device.bean

class WifiBean(var isSelected: Boolean, val ssid: String = "")
