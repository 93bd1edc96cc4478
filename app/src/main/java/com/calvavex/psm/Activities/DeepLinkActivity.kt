package com.calvavex.psm.Activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calvavex.pacsscanmobile.R
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences

/**
 * DeepLinkActivity - handles application deep linking logic
 */
class DeepLinkActivity : AppCompatActivity() {

    var mDefaultPreferences : DefaultPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDefaultPreferences = DefaultPreferences(
            this
        )
        setContentView(R.layout.activity_deep_link)

        // set launch job to true to initiate launch job in login activity
        mDefaultPreferences!!.isLaunchJob = true

        // Get the URI that launched this activity
        val data = intent.data

        // Create an intent to open the login activity
        val mainIntent = Intent(this, LoginActivity::class.java)
        // Kotlin's toString on a null Uri returns the text "null", so when no URI launched this
        // activity the extra holds that string rather than being absent.
        mainIntent.putExtra("deepLinkURI", data.toString())

        // Start the login activity
        startActivity(mainIntent)

        // Finish the deeplink activity
        finish()
    }

}
