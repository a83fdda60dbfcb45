/*
 * Shows the support landing screen, which sends the user to help articles, their existing requests
 * or a contact form, and closes through its own button. onCreate inflates the layout, may swap the
 * header image for an app-supplied drawable, makes sure Zendesk has an identity, then wires the
 * buttons. onResume flags that a non-bfg activity is showing.
 */
package com.telvator.bfglib.zendesk

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.content.ContextCompat
import co.midalor.bigfishscenepack.ChangeButtonAlphaOnInteraction
import com.telvator.bfglib.R
import com.telvator.bfglib.bfgActivity
import com.telvator.bfglib.bfgManagerInternal
import com.telvator.bfglib.bfgutils.bfgAppUtils
import com.telvator.bfglib.bfgutils.bfgLog
import zendesk.core.Zendesk
import zendesk.support.guide.HelpCenterActivity
import zendesk.support.requestlist.RequestListActivity

class ZendeskLandingActivity: bfgActivity() {
    companion object {
        private const val TAG = "ZendeskLandingActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zendesk_landing_layout)
        checkForHeaderIconOverride()
        // An anonymous identity is set up only when none exists, so an identity that is already
        // registered is kept. This happens before the buttons that open Zendesk screens are wired.
        if (Zendesk.INSTANCE.identity == null) {
            ZendeskManager.authenticateAnonymousUser()
        }

        val contactButton = findViewById<View>(R.id.contactButton)
        val articlesButton = findViewById<View>(R.id.articlesButton)
        val myTicketsButton = findViewById<View>(R.id.myTicketsButton)
        val closeButton = findViewById<ImageButton>(R.id.closeButton)
        closeButton.setOnClickListener {
            bfgAppUtils.finishActivity(this)
        }

        // Categories start collapsed and the help center's own contact-us button is hidden,
        // leaving this screen's contact button as the way to the form.
        articlesButton.setOnClickListener {
            HelpCenterActivity.builder()
                .withCategoriesCollapsed(true)
                .withContactUsButtonVisible(false)
                .show(this)
        }
        myTicketsButton.setOnClickListener {
            RequestListActivity.builder().show(this)
        }
        contactButton.setOnClickListener {
            startActivity(Intent(this, ZendeskContactUsActivity::class.java))
        }

        articlesButton.setOnTouchListener(ChangeButtonAlphaOnInteraction())
        closeButton.setOnTouchListener(ChangeButtonAlphaOnInteraction())
        contactButton.setOnTouchListener(ChangeButtonAlphaOnInteraction())
        myTicketsButton.setOnTouchListener(ChangeButtonAlphaOnInteraction())
    }

    /**
     * Looks up a drawable named zendesk_landing_page in the app's package at runtime.
     * getIdentifier returns 0 when no such resource exists, which keeps the layout's default
     * header icon. Any exception is logged rather than thrown, and the default icon stays.
     */
    private fun checkForHeaderIconOverride() {
        try {
            // Look up the optional override drawable by name at runtime
            val resourceId = resources.getIdentifier("zendesk_landing_page", "drawable", application.packageName)
            if (resourceId == 0) {
                bfgLog.debug(TAG, "Header icon override resource not found. Using the default header icon for the landing page.")
            } else {
                bfgLog.debug(TAG, "Header icon override resource found. Attempting to replace default header icon.")
                val drawable = ContextCompat.getDrawable(this, resourceId)
                if (drawable != null) {
                    val headerIcon = findViewById<View>(R.id.iv_header_icon) as ImageView
                    headerIcon.setImageDrawable(drawable)
                } else {
                    bfgLog.e(TAG, "Unable to resolve override header icon. Using the default header icon for the landing page.")
                }
            }
        } catch (ex: Exception) {
            bfgLog.e(TAG, "Exception occurred while attempting to override Landing Page header icon: ${ex.localizedMessage}")
        }
    }

    override fun onResume() {
        // The flag is set before the base class's onResume runs.
        bfgManagerInternal.setIsShowingNonBfgActivity(true)
        super.onResume()
    }
}
