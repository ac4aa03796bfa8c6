package w

/** An activity that checks a permission request code before the request is made. */
interface a_2 {
    fun validateRequestPermissionsRequestCode(requestCode: Int)
}
