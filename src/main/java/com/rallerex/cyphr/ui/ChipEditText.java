/*
 * Keeps the chosen contacts in a list and draws them into the field's text as user names, each
 * covered by a ChipSpan coloured by contact type, followed by the query being typed. The list is
 * the source of truth: each change to it goes through rebuild, which regenerates the whole text.
 * After each user edit, a text watcher compares the surviving spans with the list. If an edit has
 * broken a chip's text, that chip is dropped and the text is rebuilt; otherwise only the new query
 * is reported to the listener.
 */
package com.rallerex.cyphr.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.ui.activity.NewConversationActivity.ContactType;
import com.rallerex.cyphr.ui.activity.NewConversationActivity.ContactViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Edit field holding the picked contacts as chips, followed by the typed query. App users' chips
 * are green, others grey. Erasing into a chip removes it.
 */
public class ChipEditText extends EditText {

    public interface ChipsEditTextListener {
        void onChipsChange();

        void onQueryChange(@Nullable String query);
    }

    /**
     * A background span that also records which contact it marks, so the watcher can map text back
     * to chips.
     */
    private static class ChipSpan extends BackgroundColorSpan {
        final ContactViewModel chip;

        ChipSpan(int color, ContactViewModel chip) {
            super(color);
            this.chip = chip;
        }
    }

    private final List<ContactViewModel> chips = new ArrayList<>();
    private ChipsEditTextListener listener;
    /**
     * True only while rebuild calls setText, so that the watcher ignores the change and does not
     * run again on its own output.
     */
    private boolean rebuilding;

    public ChipEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (rebuilding) {
                    return;
                }
                // Keep only the chips whose text is still whole.
                List<ContactViewModel> kept = new ArrayList<>();
                // A chip survives only if its span still covers exactly its user name. With text
                // 'alice bob qu', erasing the last letter of 'bob' leaves that span over 'bo', so
                // bob is dropped.
                for (ChipSpan span : s.getSpans(0, s.length(), ChipSpan.class)) {
                    if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().equals(span.chip.getUserName())) {
                        kept.add(span.chip);
                    }
                }
                // Fewer surviving spans than chips means an edit broke at least one chip;
                // retainAll keeps the list's order and rebuild redraws the rest with the current
                // query.
                if (kept.size() != chips.size()) {
                    chips.retainAll(kept);
                    rebuild(getQuery());
                    notifyChipsChange();
                } else if (listener != null) {
                    listener.onQueryChange(getQuery());
                }
            }
        });
    }

    public void setChipsChangeListener(ChipsEditTextListener listener) {
        this.listener = listener;
    }

    /**
     * Returns a copy, so changes made by the caller do not reach the list that rebuild draws from.
     */
    public List<ContactViewModel> getChips() {
        return new ArrayList<>(chips);
    }

    /**
     * Adds the chip and clears the query typed before it.
     */
    public void addChip(ContactViewModel chip) {
        // rebuild is passed an empty query, which drops any typed text. The listener is then told
        // the query is null, because the watcher stays silent during rebuild.
        chips.add(chip);
        rebuild("");
        notifyChipsChange();
        if (listener != null) {
            listener.onQueryChange(null);
        }
    }

    public void removeChip(ContactViewModel chip) {
        // Looks for the exact object first and then for a case-insensitive user-name match; when
        // neither is found, nothing changes and no listener is called.
        ContactViewModel found = chips.contains(chip) ? chip : getChip(chip.getUserName());
        if (found != null) {
            chips.remove(found);
            rebuild(getQuery());
            notifyChipsChange();
        }
    }

    public boolean containsChip(String userName) {
        return getChip(userName) != null;
    }

    @Nullable
    public ContactViewModel getChip(String userName) {
        for (ContactViewModel chip : chips) {
            if (chip.getUserName().equalsIgnoreCase(userName)) {
                return chip;
            }
        }
        return null;
    }

    public void updateChip(String userName, ContactViewModel replacement) {
        ContactViewModel old = getChip(userName);
        if (old != null) {
            // The replacement takes the old chip's index, so the order of chips is kept.
            chips.set(chips.indexOf(old), replacement);
            rebuild(getQuery());
            notifyChipsChange();
        }
    }

    /**
     * The text after the last chip, trimmed.
     */
    private String getQuery() {
        Editable text = getText();
        // For 'alice bob ca', the spans end at 5 and 9, so end is 9 and the query is 'ca'. With no
        // chips, end stays 0 and the whole trimmed text is the query.
        int end = 0;
        for (ChipSpan span : text.getSpans(0, text.length(), ChipSpan.class)) {
            end = Math.max(end, text.getSpanEnd(span));
        }
        return text.subSequence(end, text.length()).toString().trim();
    }

    private void rebuild(String query) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (ContactViewModel chip : chips) {
            int start = sb.length();
            sb.append(chip.getUserName());
            int color = getResources().getColor(chip.getContactType() == ContactType.CYPHR ? R.color.chip_cyphr_background : R.color.light_grey);
            // Exclusive-exclusive spans do not grow when text is inserted at either edge, so
            // typing right after a name does not enlarge its chip.
            sb.setSpan(new ChipSpan(color, chip), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The separating space lies outside the span, so getQuery starts from just before it
            // and trimming removes it.
            sb.append(' ');
        }
        sb.append(query);
        rebuilding = true;
        setText(sb);
        // Puts the cursor at the end so that typing continues the query.
        setSelection(sb.length());
        rebuilding = false;
    }

    private void notifyChipsChange() {
        if (listener != null) {
            listener.onChipsChange();
        }
    }
}
