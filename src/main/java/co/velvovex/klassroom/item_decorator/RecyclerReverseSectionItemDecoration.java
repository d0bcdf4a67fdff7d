package co.velvovex.klassroom.item_decorator;

import androidx.annotation.NonNull;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.DateUtil;
import co.velvovex.klassroom.views.KRDateSectionView;

import org.joda.time.DateTime;

import java.util.Date;

/**
 * Day headers for a reversed list such as a chat, newest at the bottom: a section row is the
 * oldest message of its day, and its header sits above it. Headers read "today", "yesterday", the
 * weekday or the date, on the chat's grey label.
 */
public class RecyclerReverseSectionItemDecoration extends RecyclerSectionItemDecoration {

    public interface SectionCallback extends RecyclerSectionItemDecoration.SectionCallback {
    }

    public RecyclerReverseSectionItemDecoration(int headerHeight, boolean sticky, int headerOffset, @NonNull SectionCallback sectionCallback) {
        super(headerHeight, sticky, headerOffset, sectionCallback);
    }

    @Override
    protected void bindHeader(KRDateSectionView header, Date date) {
        header.initForChat(R.color.krGreyLight, R.color.krTextBlack);
        header.setText(DateUtil.calendar(header.getContext(), new DateTime(date), true).trim());
    }
}
