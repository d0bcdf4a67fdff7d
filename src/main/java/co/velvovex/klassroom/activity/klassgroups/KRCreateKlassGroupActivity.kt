/*
 * Builds a screen that creates, edits or only displays a group of students inside a klass.
 * onCreate binds the views first, then initVariables reads the intent extras and resolves the
 * klass from the KRClient cache, fetching klasses when it is absent. __initAfter then optionally
 * loads the existing list before updateUI wires the header, name field, privacy checkbox, student
 * adapter, search and select-all box. The save action writes the name, privacy flag and selected
 * students into a list and calls saveList, popping the screen on success. checkValid ties the save
 * button's enabled state to a non-blank name.
 */
package co.velvovex.klassroom.activity.klassgroups

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.velvovex.klassroom.R
import co.velvovex.klassroom.activity.BaseActivity
import co.velvovex.klassroom.adapter.KRSelectMultiplyStudentAdapter
import co.velvovex.klassroom.layoutmanager.VerticalMenuLayoutManager
import co.velvovex.klassroom.listener.KRNavigationHeaderViewActionListener
import co.velvovex.klassroom.listener.KRNavigationHeaderViewListener
import co.velvovex.klassroom.sdk.klassroom.KRClient
import co.velvovex.klassroom.sdk.klassroom.enumeration.KREvent
import co.velvovex.klassroom.sdk.klassroom.exception.KRException
import co.velvovex.klassroom.sdk.klassroom.handler.KRApiHandler
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassList
import co.velvovex.klassroom.util.NavigationContoller
import co.velvovex.klassroom.views.dialog.MessageDialog
import co.velvovex.klassroom.views.dialog.ProgressDlg
import co.velvovex.klassroom.views.edit_text.KRFloatLabeledEditText
import co.velvovex.klassroom.views.navigation.KRNavigationHeaderView
import co.velvovex.klassroom.views.search_view.KRSearchView
import co.velvovex.klassroom.views.switches.KRLabeledCheckBoxView
import co.velvovex.klassroom.views.tab.KRTopTabView

class KRCreateKlassGroupActivity:BaseActivity(){

    /**
     * Read-only mode: hides the name field and select-all box, disables selection and the privacy
     * checkbox, and never installs the save action.
     */
    private var infoOnly = false

    /**
     * Non-null means an existing list is being edited or shown; null means a new group is being
     * created.
     */
    var listID:String?= null
    var klass: KRKlass? = null
    var list: KRKlassList? = null

    var txtListName: KRFloatLabeledEditText? = null
    var topTabView: KRTopTabView? = null
    var isByMember = true
    var searchView: KRSearchView? = null
    var lstMember: RecyclerView? = null
    var cbSelectAll: CheckBox? = null
    var cbIsPrivate: KRLabeledCheckBoxView? = null

    var memberListAdapter: KRSelectMultiplyStudentAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_klass_list)
        // initUI must run first, because updateUI, reached from initVariables, uses the views it
        // finds.
        this.initUI()
        this.initVariables()
    }

    fun initVariables() {
        // If the klass is not cached, getKlasses is requested and the lookup is retried in its
        // success callback, so the UI is built only after that round trip; if the klass is still
        // missing, updateUI builds an empty student list.
        val strKlassID = intent.getStringExtra("klassID")
        this.listID = intent.getStringExtra("listID")
        this.infoOnly = intent.getBooleanExtra("infoOnly", false)

        this.klass = KRClient.getInstance().klasses[strKlassID]
        if (klass == null) {
            KRClient.getInstance()
                .getKlasses(object : KRApiHandler<Any?>() {
                    override fun onSuccess() {
                        klass = KRClient.getInstance().klasses[strKlassID]
                        __initAfter()
                    }
                })
        } else
            this.__initAfter()
    }

    fun __initAfter() {
        // With no listID the UI is built at once; otherwise the list is loaded from the klass
        // before the UI is built.
        if (this.listID == null) {
            this._initAfter()
        } else {
            if (this.klass != null)
                klass!!.loadList(listID!!, object : KRApiHandler<KRKlassList?>() {
                    override fun onSuccess(data: KRKlassList?) {
                        list = data
                        this@KRCreateKlassGroupActivity._initAfter()
                    }

                    override fun onError(e: KRException?) {
                        // Fall back to the list cached in the klass when loading fails
                        if (listID != null && klass != null) {
                            if (klass!!.lists.containsKey(listID)) {
                                list = klass!!.lists[listID]
                            }
                        }
                        this@KRCreateKlassGroupActivity._initAfter()
                    }
                })
        }
    }

    fun _initAfter() {
        updateUI()
    }

    fun initUI() {
        navigationHeaderView = findViewById<View>(R.id.navigationHeaderView) as KRNavigationHeaderView
        txtListName = findViewById(R.id.fledtListName)
        topTabView = findViewById(R.id.ttvMemberType)
        searchView = findViewById(R.id.memberList_search)
        lstMember = findViewById(R.id.lst_memberlist_list)
        cbSelectAll = findViewById(R.id.cbSelectAll)
        cbIsPrivate = findViewById(R.id.cbIsPrivate)

        lstMember?.layoutManager = VerticalMenuLayoutManager(this)
    }

    fun updateUI() {
        if (infoOnly)
            navigationHeaderView.lblTitle.text = getString(R.string.students)
        else if (this.listID != null)
            navigationHeaderView.lblTitle.text = getString(R.string.edit_group)
        else
            navigationHeaderView.lblTitle.setText(R.string.create_new_group)

        navigationHeaderView.setListener(object : KRNavigationHeaderViewListener {
            override fun onBack() {
                finish()
                overridePendingTransition(R.anim.noanim, R.anim.slide_right_leave)
            }
        })

        if (!infoOnly) {
            navigationHeaderView.setActionListener(object : KRNavigationHeaderViewActionListener {
                override fun onAction() {
                    // Reuses the loaded list when editing and builds a new one otherwise; for
                    // example, a listID whose load failed with no cached copy saves a fresh list.
                    val list = if (listID != null && list != null) list else KRKlassList()

                    if (list != null) {
                        // Trimming every character up to the space character strips control
                        // characters as well as blanks.
                        list.name = txtListName?.text.toString().trim { it <= ' ' }
                        list.setPrivate(cbIsPrivate?.isChecked!!)

                        // The selection is copied into a new ArrayList, so list.members does not
                        // share the adapter's collection.
                        list.members = ArrayList(memberListAdapter!!.selectedStudents)

                        //					Progress Dialog
                        ProgressDlg.showProcess(this@KRCreateKlassGroupActivity, null)

                        // On success the dialog is closed and the screen is popped under
                        // navigationName; on error the dialog is closed, an alert is shown and the
                        // user stays here to retry.
                        this@KRCreateKlassGroupActivity.klass?.saveList(list, object : KRApiHandler<Any?>() {
                            override fun onSuccess() {
                                ProgressDlg.closeprocess(this@KRCreateKlassGroupActivity)
                                NavigationContoller.getInstance().pop(navigationName, this@KRCreateKlassGroupActivity)
                            }

                            override fun onError(e: KRException) {
                                ProgressDlg.closeprocess(this@KRCreateKlassGroupActivity)
                                MessageDialog.showErrorAlert(this@KRCreateKlassGroupActivity, e)
                            }
                        })
                    }
                }
            })
            navigationHeaderView.setActionText(R.string.str_btn_save)
            // Save starts disabled; the checkValid call at the end of updateUI enables it if a
            // name is already present.
            navigationHeaderView.setActionButtonEnabled(false)
        }

        //		EditText
        val watcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Every edit of the name re-evaluates whether save may be pressed.
                checkValid()
            }
        }

        cbSelectAll?.visibility = if(infoOnly) View.GONE else View.VISIBLE
        txtListName?.isEnabled = !infoOnly
        txtListName?.setEdtRequired(!infoOnly)
        txtListName?.visibility = if(infoOnly) View.GONE else View.VISIBLE
        txtListName?.addTextChangedListener(watcher)

        cbIsPrivate?.setLabelAndSubTitleText(getString(R.string.is_anonymous), getString(R.string.is_anonymous_group_description))
        cbIsPrivate?.setLabelTextColor(R.color.krPurpleDark)
        cbIsPrivate?.isEnabled = !infoOnly
        // Hidden only when canEdit() returns false; a null klass still shows the checkbox.
        cbIsPrivate?.visibility = if(klass?.canEdit() != false) View.VISIBLE else View.GONE
        // Default for new groups; an existing list's own flag overrides this further down.
        cbIsPrivate?.setSwitchChecked(true)

        // The adapter gets its own copy of the klass's students, and updateItems is relied on to
        // refresh it later.
        this.memberListAdapter = KRSelectMultiplyStudentAdapter(ArrayList(klass?.students?.values ?: ArrayList()))
        this.memberListAdapter?.setSelectable(!infoOnly)
        lstMember?.adapter = this.memberListAdapter
        memberListAdapter?.setOnClickListener(object : KRSelectMultiplyStudentAdapter.OnClickListener {
            override fun onClick() {
                if (infoOnly) return

                // When the selection reaches every item, for example 5 of 5, select-all is ticked;
                // when it drops to 0 it is unticked. Either change fires the checked-change
                // listener, which applies selectAll or deselectAll.
                if ((memberListAdapter?.selectedStudents?.size ?: 0) > 0) {
                    checkValid()
                    if (memberListAdapter?.selectedStudents?.size == memberListAdapter?.itemCount)
                        cbSelectAll?.isChecked = true
                } else {
                    checkValid()
                    cbSelectAll?.isChecked = false
                }
                updateNavHeader()
            }
        })

        //		Search view
        searchView?.visibility = View.VISIBLE
        // Posting defers the setup to a later pass on the main thread. The adapter becomes the
        // query listener, with a 300 ms typing timeout and a minimum of 0 characters, so clearing
        // the text also runs a query.
        searchView?.post(object : Runnable {
            override fun run() {
                searchView?.setBackground(R.drawable.search_rounded_lightgray)

                searchView?.setSearchHint(R.string.search_a_request)
                searchView?.setTypingTimeout(300)
                searchView?.setMinCharToSearch(0)
                searchView?.setOnQueryTextListener(memberListAdapter)
            }
        })

        //		Select all checkbox
        cbSelectAll?.setText(R.string.lbl_select_all)
        // Also fires when isChecked is set from code, as the member click handler and the
        // existing-list setup both do, so those paths run selectAll or deselectAll too.
        cbSelectAll?.setOnCheckedChangeListener { _, checked ->
            if (checked) {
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

        // Local copy of the mutable property so it can be smart-cast to non-null below.
        val list = list
        if (listID != null && list != null) {
            txtListName?.setText(list.name)
            //			select the selected member
            memberListAdapter?.updateItems()
            // If every student is a member, ticking select-all first selects everything through
            // the listener, and setSelectedMembers then applies the saved members, passing
            // infoOnly along.
            if (memberListAdapter?.itemCount == list.members?.size) {
                cbSelectAll?.isChecked = true
                memberListAdapter?.setSelectedMembers(list.members, infoOnly)
            } else
                memberListAdapter?.setSelectedMembers(list.members, infoOnly)

            cbIsPrivate?.setSwitchChecked(list.isPrivate())
            if (!infoOnly)
                // In edit mode the title is replaced by the count of selected students.
                updateNavHeader()
        } else {
            memberListAdapter?.updateItems()
        }
        checkValid()
    }

    /**
     * Editable modes show the number of selected students in the title; in read-only mode, reached
     * when the existing-list setup ticks select-all, the title becomes the list name, or empty if
     * no list was loaded.
     */
    private fun updateNavHeader() {
        val memberListAdapter = memberListAdapter
        if (!infoOnly)
            navigationHeaderView.lblTitle.text = getString(R.string.added_students_val,
                memberListAdapter!!.selectedStudents.size)
        else {
            navigationHeaderView.lblTitle.text = list?.name
        }
    }

    fun checkValid() {
        // The same trimming as the save action, so a name made only of spaces keeps the button
        // disabled.
        val listName = txtListName?.text.toString().trim { it <= ' ' }

        if (listName.isNotEmpty()) {
            navigationHeaderView.setActionButtonEnabled(true)
        } else {
            navigationHeaderView.setActionButtonEnabled(false)
        }
    }

    /**
     * Role changes and member removals refresh the adapter's items so the list reflects the
     * current klass members.
     */
    override fun onKREvent(event: KREvent, params: HashMap<String, Any>?) {
        super.onKREvent(event, params)
        if (event == KREvent.member_role_changed) {
            memberListAdapter?.updateItems()
        }
        if (event == KREvent.member_removed) {
            memberListAdapter?.updateItems()
        }
    }

}
