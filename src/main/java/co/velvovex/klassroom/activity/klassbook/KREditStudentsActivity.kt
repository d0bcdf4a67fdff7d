/*
 * A screen for choosing which students of a klass belong to a klassbook, and for saving that
 * choice. onCreate builds the views first. initVariables then looks up the klass and book by the
 * IDs in the intent, fetching whichever is not cached, and updateUI wires the header, the adapter,
 * the search box and the select-all checkbox. Every selection change, whether from an adapter
 * click or the checkbox, goes through checkValid and updateNavHeader, so the save button and the
 * title count stay in step. Saving asks for confirmation, sends the selected IDs through the book,
 * fires an event and closes the screen.
 */
package co.velvovex.klassroom.activity.klassbook

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import co.velvovex.klassroom.R
import co.velvovex.klassroom.activity.BaseActivity
import co.velvovex.klassroom.adapter.KRSelectMultiplyStudentAdapter
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener
import co.velvovex.klassroom.model.DialogButton
import co.velvovex.klassroom.model.klassbook.KRBookEvent
import co.velvovex.klassroom.sdk.klassbook.KRBookManager
import co.velvovex.klassroom.sdk.klassbook.model.KRBook
import co.velvovex.klassroom.sdk.klassroom.KRClient
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent
import co.velvovex.klassroom.sdk.klassroom.exception.KRException
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent
import co.velvovex.klassroom.views.dialog.CustomAlertDialog
import co.velvovex.klassroom.views.dialog.MessageDialog
import co.velvovex.klassroom.views.dialog.ProgressDlg
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView
import co.velvovex.klassroom.views.search_view.KRSearchView

import java.util.ArrayList
import java.util.HashMap

class KREditStudentsActivity : BaseActivity() {
    private var cbSelectAll: CheckBox? = null
    private var searchView: KRSearchView? = null
    private var lstMember: RecyclerView? = null
    private var memberListAdapter: KRSelectMultiplyStudentAdapter? = null
    /**
     * klass and book stay null until initVariables or its callbacks resolve them, so every use
     * goes through null checks.
     */
    private var klass: KRKlass? = null
    private var bookID: String? = null
    var book: KRBook? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_klasbook_students)
        initUI()
        // initUI must run first, because when both objects are already cached initVariables
        // reaches updateUI at once, and updateUI uses every view that initUI looks up.
        initVariables()
    }

    fun initVariables() {
        val klassID = intent.getStringExtra("klassID")
        bookID = intent.getStringExtra("bookID")

        // Both caches are keyed by the IDs from the intent extras.
        klass = KRClient.getInstance().klasses[klassID]
        book = KRBookManager.getInstance().booksList[bookID]
        // Reload the klasses when the requested one isn't cached yet
        if (klass == null) {
            // Only success is handled here: the lookup is repeated after the reload, and if the
            // klass is still absent, updateUI shows an empty list.
            KRClient.getInstance().getKlasses(object : KRApiHandler<Any>() {
                override fun onSuccess() {
                    klass = KRClient.getInstance().klasses[klassID]
                    __initAfter()
                }
            })
        } else {
            __initAfter()
        }
    }

    /**
     * This second stage makes sure the book is loaded before any UI is built.
     */
    fun __initAfter() {
        if (book != null) {
            _initAfter()
        } else {
            KRBookManager.getInstance().fetchOneKlassbook(bookID, object : KRApiHandler<KRBook>() {
                override fun onSuccess(data: KRBook) {
                    book = data
                    _initAfter()
                }

                // Without a book there is nothing to edit, so the progress dialog is closed and
                // dismissing the error alert closes the screen.
                override fun onError(e: KRException) {
                    ProgressDlg.closeprocess(this@KREditStudentsActivity)
                    MessageDialog.showErrorAlert(this@KREditStudentsActivity, e, object :
                        DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            onBack()
                        }

                    })
                }

            })
        }
    }

    fun _initAfter() {
        updateUI()
    }

    fun initUI() {
        navigationHeaderView = findViewById<View>(R.id.navigationHeaderView) as KRNavigationHeaderView
        searchView = findViewById(R.id.memberList_search)
        lstMember = findViewById(R.id.lst_memberlist_list)
        cbSelectAll = findViewById(R.id.cbSelectAll)
        lstMember?.layoutManager = VerticalMenuLayoutManager(this@KREditStudentsActivity)
    }

    fun updateUI() {
        // The title starts at a count of 0, and updateNavHeader at the end of this method replaces
        // it with the real count.
        navigationHeaderView!!.lblTitle.text = getString(R.string.added_students_val, 0)
        navigationHeaderView!!.enableCloseButton()
        navigationHeaderView!!.setListener(object : KRNavigationHeaderViewListener {
            override fun onBack() {
                this@KREditStudentsActivity.onBack()
            }
        })
        navigationHeaderView!!.setActionListener(object : KRNavigationHeaderViewActionListener {
            override fun onAction() {
                // This is the confirmation dialog, and only Yes calls updateStudents.
                val buttonsDlg = ArrayList<DialogButton?>()
                buttonsDlg.add(DialogButton(this@KREditStudentsActivity.getText(R.string.str_label_yes), false, object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        updateStudents()
                    }
                }))
                buttonsDlg.add(DialogButton(this@KREditStudentsActivity.getText(R.string.str_label_no), true, null))
                CustomAlertDialog.Builder(this@KREditStudentsActivity)
                    .setTitle(R.string.lbl_kb_update_student_list)
                    .setDescription(getString(R.string.lbl_kb_should_update_student_list))
                    .setButtonsVertical(buttonsDlg)
                    .setCancelable(true)
                    .show()
            }
        })
        navigationHeaderView!!.setActionText(R.string.str_btn_save)

        // The klass's students are copied into a new list, and a null klass or student map gives
        // an empty list.
        val listValues = ArrayList<KRStudent>(klass?.students?.values.orEmpty())
        memberListAdapter = KRSelectMultiplyStudentAdapter(listValues)

        memberListAdapter?.setSelectable(true)
        lstMember?.adapter = memberListAdapter
        memberListAdapter?.setOnClickListener(object : KRSelectMultiplyStudentAdapter.OnClickListener {
            override fun onClick() {
                // After each selection change the save button is re-checked. The checkbox is
                // ticked once every item is selected and unticked only when nothing is selected.
                // For example, with 5 of 5 selected it becomes checked and its listener runs
                // selectAll again, leaving the count at 5. With 4 of 5 selected it keeps its
                // previous state.
                if ((memberListAdapter?.selectedStudents?.size ?: 0) > 0) {
                    checkValid()
                    if ((memberListAdapter?.selectedStudents?.size) == memberListAdapter?.itemCount) {
                        cbSelectAll?.isChecked = true
                    }
                } else {
                    checkValid()
                    cbSelectAll?.isChecked = false
                }
                updateNavHeader()
            }
        })

        searchView?.visibility = View.VISIBLE
        // post delays this setup to a later pass of the UI loop. The adapter becomes the query
        // listener, so it receives queries after a 300 ms typing pause, with no minimum length.
        searchView?.post {
            searchView?.setBackground(R.drawable.search_rounded_lightgray)
            searchView?.setSearchHint(R.string.search_a_request)
            searchView?.setTypingTimeout(300)
            searchView?.setMinCharToSearch(0)
            searchView?.setOnQueryTextListener(memberListAdapter)
        }

        cbSelectAll?.setText(R.string.lbl_select_all)

        // The checkbox is the only place that calls selectAll or deselectAll. It also swaps its
        // label between select all and deselect all.
        cbSelectAll?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                cbSelectAll?.setText(R.string.lbl_deselect_all)
                memberListAdapter?.selectAll()
                checkValid()
                updateNavHeader()
            } else {
                cbSelectAll?.setText(R.string.lbl_select_all)
                memberListAdapter?.deselectAll()
                checkValid()
                updateNavHeader()
            }
        }

        memberListAdapter?.updateItems()
        // The change listener is already attached at this point, so ticking the box fires it and
        // every student starts out selected. If this line ran before the listener was set, nothing
        // would be selected.
        cbSelectAll?.isChecked = true
        updateNavHeader()
        checkValid()
    }

    /**
     * The selected IDs are copied into a new list and sent to the book, and nothing happens while
     * the book is null. On success, student_list_updated is raised for the rest of the app before
     * the screen closes.
     */
    internal fun updateStudents() {
        if (book != null) {
            val students = ArrayList<String>()
            if (memberListAdapter != null) {
                for (item in memberListAdapter!!.selectedStudents) {
                    students.add(item)
                }
            }
            book!!.updateStudents(students, object : KRApiHandler<Any?>() {
                override fun onSuccess() {
                    KRBookManager.getInstance().triggerEvent(KRBookEvent.student_list_updated)
                    onBack()
                }

                override fun onError(e: KRException?) {
                    // On a failed save the progress dialog is closed and an error is shown, but
                    // the screen stays open so the user can retry.
                    ProgressDlg.closeprocess(this@KREditStudentsActivity)
                    MessageDialog.showErrorAlert(this@KREditStudentsActivity, e)
                }
            })
        }
    }

    internal fun onBack() {
        finish()
        // The exit animation slides the screen up and out with no enter animation.
        overridePendingTransition(R.anim.noanim, R.anim.slide_up_leave)
    }

    private fun updateNavHeader() {
        if(memberListAdapter != null) {
            // The title shows how many students are currently selected.
            navigationHeaderView!!.lblTitle.text =
                getString(R.string.added_students_val, memberListAdapter!!.selectedStudents.size)
        }
    }

    // Saving is only allowed while at least one student is selected
    fun checkValid() {
        // For example, 0 selected disables save and 3 selected enables it.
        if ((memberListAdapter?.selectedStudents?.size ?: 0) > 0) {
            navigationHeaderView!!.setActionButtonEnabled(true)
        } else {
            navigationHeaderView!!.setActionButtonEnabled(false)
        }
    }

    /**
     * Every event reaches BaseActivity first. A role change or a member removal also makes the
     * adapter refresh its items.
     */
    override fun onKREvent(event: KREvent, obj: HashMap<String, Any?>?) {
        super.onKREvent(event, obj)
        if (event == KREvent.member_role_changed) {
            memberListAdapter?.updateItems()
        }

        if (event == KREvent.member_removed) {
            memberListAdapter?.updateItems()
        }
    }
}
