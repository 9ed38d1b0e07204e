/*
 * Abstract base for payment devices, where name and type are fixed at construction and the
 * descriptive metadata is writable only inside the module.
 */
package com.lanranex.module.paymentpos

abstract class Device protected constructor(val name: String, val type: DeviceType){
    var serialNumber: String? = null
        internal set
    var softwareName: String? = null
        internal set
    var softwareVersion: String? = null
        internal set
    var manufacturerCode: String? = null
        internal set
    var manufacturerName: String? = null
        internal set
    var modelCode: String? = null
        internal set
    var modelName: String? = null
        internal set
    /**
     * Starts false, and only code within the module can set it.
     */
    var isOperative = false
        internal set
}
