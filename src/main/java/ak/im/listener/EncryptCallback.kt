/*
 * Callback through which file encryption or decryption reports its progress.
 */
package ak.im.listener

/**
 * @brief 文件加密解密回调监听
 */
interface EncryptCallback {
    fun progress(cur : Long, total : Long, percent : Int)
}
