/*
 * Supplies a student details pager as a ViewPager2 FragmentStateAdapter whose four fragments are
 * built once with the adapter, and createFragment hands back those same instances. setStudent and
 * setKlassStudent forward their records, together with the class, to the fragments that take them.
 * Page order and count depend on whether a class was given and whether the viewer is a parent.
 * Activity results are passed on to every fragment.
 */
package co.velvovex.klassroom.adapter

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter

import co.velvovex.klassroom.fragment.KRStudentFamilyFragment
import co.velvovex.klassroom.fragment.KRStudentInfoFragment
import co.velvovex.klassroom.fragment.KRStudentPhotoFragment
import co.velvovex.klassroom.fragment.StatsFragment
import co.velvovex.klassroom.sdk.klassroom.model.KRKlass
import co.velvovex.klassroom.sdk.klassroom.model.KRKlassStudent
import co.velvovex.klassroom.sdk.klassroom.model.KRStudent

/**
 * The FragmentActivity argument is force-unwrapped for the superclass, so a null activity throws
 * during construction.
 */
class KRStudentDetailsFragmentPagerAdapter(fm: FragmentActivity?, private val klass: KRKlass?, private val isParent: Boolean):
    FragmentStateAdapter(fm!!) {

    var fm: FragmentManager? = null

    private val infoFragment = KRStudentInfoFragment()
    private val photoFragment = KRStudentPhotoFragment()
    private val familyFragment = KRStudentFamilyFragment()
    private val statsFragment = StatsFragment()
    private var student: KRStudent? = null
    private var klassStudent: KRKlassStudent? = null


    /**
     * Sets the record on the held fragment instances, so it reaches whichever of them the pager is
     * showing or later returns.
     */
    fun setStudent(student: KRStudent?) {
        this.student = student
        infoFragment.setStudent(student, isParent)
        photoFragment.setKlassStudent(klass, student)
        statsFragment.setStudent(student)
    }

    fun setKlassStudent(klassStudent: KRKlassStudent?) {
        this.klassStudent = klassStudent
        infoFragment.setKlassStudent(klassStudent)
        familyFragment.setKlassStudent(klass, klassStudent)
        statsFragment.setKlassStudent(klass, klassStudent)
    }

    override fun createFragment(position: Int): Fragment {

        val bundle = Bundle()
        // With a class the pages are info, stats, then photo for a parent or family otherwise;
        // without a class a parent gets info and photo, and anyone else gets info, family, photo.
        return when (position) {
            0 -> {
                infoFragment
            }
            1 -> {
                if (klass != null) {
                    // The survey is hidden on the stats page only when that page appears, which is
                    // only when a class is set.
                    statsFragment.setHideSurvey(true)
                    statsFragment
                } else {
                    if(isParent) {
                        photoFragment
                    } else {
                        familyFragment
                    }
                }
            }
            else -> {
                if(isParent || klass == null) {
                    photoFragment
                } else {
                    familyFragment
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // Only a parent without a class gets two pages, so position 2 never has to serve that
        // case.
        return if(isParent && klass == null) {
            2
        } else {
            3
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        infoFragment.onActivityResult(requestCode, resultCode, data)
        familyFragment.onActivityResult(requestCode, resultCode, data)
        statsFragment.onActivityResult(requestCode, resultCode, data)
        photoFragment.onActivityResult(requestCode, resultCode, data)
    }
}
