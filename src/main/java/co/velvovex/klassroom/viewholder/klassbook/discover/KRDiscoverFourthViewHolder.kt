package co.velvovex.klassroom.viewholder.klassbook.discover

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.velvovex.klassroom.R
import co.velvovex.klassroom.views.text_view.KRTextView
import co.velvovex.klassroom.views.text_view.KRTitleTextView
import java.util.Calendar

class KRDiscoverFourthViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun initUI() {
        updateUI()
    }

    fun updateUI() {


        view().findViewById<KRTextView>(R.id.txtCopyright)?.let {
            // The year is read from Calendar on each bind, so the label shows the year current at
            // that moment, for example after a year change.
            it.text =
                view().context?.getString(
                    R.string.lbl_klassbook_copyright,
                    Calendar.getInstance().get(Calendar.YEAR)
                )
        }

        view().findViewById<KRTextView>(R.id.txtPrivacy).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens the app_tems_url string with ACTION_VIEW in whatever app handles that
                // link.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(view().context?.resources?.getString(R.string.app_tems_url)))
                view().context?.startActivity(browserIntent)
            }
        })

        view().findViewById<KRTextView>(R.id.txtTerms).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Uses the same app_tems_url string and ACTION_VIEW intent as the privacy link
                // above.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(view().context?.resources?.getString(R.string.app_tems_url)))
                view().context?.startActivity(browserIntent)
            }
        })

        view().findViewById<KRTitleTextView>(R.id.txtEmailUs).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A send intent carrying the support address as a one-item recipient array and a
                // preset subject, shown through a chooser titled with that same subject so the
                // user picks the app.
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "plain/text"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(view().context.getString(R.string.app_email)))
                intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    view().context.getString(R.string.app_email_support_subject)
                )
                view().context.startActivity(Intent.createChooser(
                    intent,
                    view().context.getString(R.string.app_email_support_subject)
                ))
            }
        })

        view().findViewById<KRTitleTextView>(R.id.txtFaqs).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens the help_zendesk_link string with ACTION_VIEW.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(view().context.resources?.getString(R.string.help_zendesk_link)))
                view().context?.startActivity(browserIntent)
            }
        })
    }

    private fun view() = itemView
}
