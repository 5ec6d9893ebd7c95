package com.tornevex.tsgattendance2023.Api

class ApiEndPoint {

    companion object{

        /**
         * Trailing slash lets each endpoint name be appended directly. The system property
         * tsg.server, when set, points the app at another server.
         */
        val SERVER: String = System.getProperty("tsg.server", "https://portal.example/views/ImageUploader/")
        val LOGIN = SERVER +"mobile/loginUser.php"

        val SAVEATT = "${SERVER}upload_new_dir.php"

        val location = "/mnt/tsgdrive1/p1/upload/photoabsen/"


        /**
         * Ends with "file=" so callers append the file name; location is inserted as-is into the
         * query.
         */
        val GET_IMG = "${SERVER}1get_image.php?loc=$location&file="

    }
}
