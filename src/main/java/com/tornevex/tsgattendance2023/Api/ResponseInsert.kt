/*
 * Mutable holder for one attendance reply: check-in and check-out image, time, status and job
 * fields, plus kode and pesan, all nullable and starting null.
 */
package com.tornevex.tsgattendance2023.Api

class ResponseInsert{

    var id:String? = null
    var pegawai:String? = null
    var nama:String? = null
    var kode:String? = null
    var subarea:String? = null
    var imgin:String? = null
    var jobin:String? = null
    var timein:String? = null
    var stain:String? = null
    var imgout:String? = null
    var timeout:String? = null
    var staout:String? = null
    var jobout:String? = null
    var pesan:String? = null
}
