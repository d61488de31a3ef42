/*
 * Activity whose whole UI is MerchantApp, drawn inside MerchantTheme on a full-size Surface filled
 * with the theme's background colour.
 */
package com.telravel.merchant

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.telravel.merchant.data.Session
import com.telravel.merchant.ui.MerchantTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before setContent, so every recomposition of MerchantApp reuses this one
        // instance; a new Session is made only when onCreate runs again.
        val session = Session(applicationContext)
        setContent {
            MerchantTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    MerchantApp(session)
                }
            }
        }
    }
}
