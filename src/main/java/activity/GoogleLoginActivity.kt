/*
 * Runs Google sign-in for a calling screen, returns the outcome through the activity result and
 * then closes itself. initView builds a client that asks for an ID token for the app's server
 * client id and for the email. It then shows loading and launches the sign-in screen.
 * onActivityResult turns the returned account into either a success result with extras or a
 * failure code.
 */
package activity

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.ralrofen.common.router.CompGoogleLogin
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.google_login.R
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog

class GoogleLoginActivity : BaseActivity() {
    companion object {
        /**
         * Request code used for the sign-in launch; onActivityResult ignores any other code.
         */
        const val REQUEST_CODE = 1000
        const val TAG = "Google_login"
    }

    override fun getLayoutId(): Int = 0

    override fun initView() {

        val googleSignInClient = GoogleSignIn.getClient(
            this,
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_server_client_id))
                .requestEmail().build()
        )

        showLoading()
        startActivityForResult(googleSignInClient.signInIntent, REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE -> {
                // The loading shown before the launch is dismissed as soon as any result for this
                // request arrives.
                dismissLoading()
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    // getResult throws ApiException when sign-in failed or was cancelled, which
                    // sends control to the catch block.
                    val account = task.getResult(ApiException::class.java)
                    // A null account or null fields become empty strings, so the check below
                    // treats them as missing.
                    val uid = account?.id ?: ""
                    val idToken = account?.idToken ?: ""
                    val email = account?.email?:""
                    // A missing uid or token counts as failure. Only RESULT_CODE_SUCCESS carries
                    // uid, idToken and email extras.
                    if (uid.isEmpty() || idToken.isEmpty()) {
                        setResult(CompGoogleLogin.GoogleLogin.RESULT_CODE_FAILED)
                    } else
                        setResult(
                            CompGoogleLogin.GoogleLogin.RESULT_CODE_SUCCESS, Intent()
                                .putExtra("uid", uid)
                                .putExtra("idToken", idToken)
                                .putExtra("email", email)
                        )
                } catch (e: ApiException) {
                    // No toast when the user cancelled sign-in
                    if (e.statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                        ToastUtils.textToast(com.ralrofen.common.R.string.net_error.string())
                    }
                    Flog.e(TAG, e)
                    setResult(CompGoogleLogin.GoogleLogin.RESULT_CODE_FAILED)
                } finally {
                    // Finishing in finally closes the activity after every sign-in result, whether
                    // it succeeded or failed.
                    finish()
                }
            }
        }
    }
}
