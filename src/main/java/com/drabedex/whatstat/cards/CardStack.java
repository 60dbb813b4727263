/*
 * Stacks up to two cards of one family over each other, each shifted down by a header strip, and
 * brings a tapped lower card to the front. The type fixes the family: 0 gives two tag cards with
 * fixed ids, while 1 and 2 give two chart cards for the stack's contact. Loading runs as a chain:
 * onUpdate updates the last card, and each card's onDoneLoading updates the card before it, so
 * cards load from last to first. After each result the visible cards are restacked, by animations
 * on Honeycomb and newer, or by offsets in onLayout on older releases.
 */
package com.drabedex.whatstat.cards;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.drabedex.whatstat.baseview.ObjectView;
import com.drabedex.whatstat.util.util;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

public class CardStack extends ObjectView implements ObjectView.OnDoneLoadingListener{
    /**
     * Cards are kept in creation order. bringToFront reorders the children but not this list, so
     * the load chain keeps its order after taps.
     */
    ArrayList<ObjectView> mCards = new ArrayList<ObjectView>();
    /**
     * When set, tapping the front card shares it instead of doing nothing.
     */
    boolean mShareMode;
    /**
     * Header strip height (50 dp) in pixels. Each visible card after the first is shifted down by
     * one strip.
     */
    int mHeaderHeight, mMargin;

    public CardStack(Context context, int type) {
        super(context);
        mType = type;
        init(context);
    }

    public CardStack(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        mShareable = false;
        mHeaderHeight = util.convertDpToPixel(50, context);
        mMargin = util.convertDpToPixel(8, context);
        // All cards are built here, so the type must already be set. The Context-and-type
        // constructor sets it before calling init.
        loadNextCard();
    }

    /**
     * Adds one card and recurses until the type's getter returns null. Each getter yields cards
     * only for list sizes 0 and 1, so a stack ends with two cards, and an unknown type leaves it
     * empty.
     */
    private void loadNextCard(){
        ObjectView result = null;

        switch(mType){
            case 0:
                result = getTagCard();
                break;
            case 1:
                result = getCumulativeCard();
                break;
            case 2:
                result = getPiesCard();
                break;

        }

        if(result != null){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The horizontal inset grows by 5 px per existing child: the first card gets 0 and the
            // second gets 5.
            int offset = getChildCount() * 5;
            params.setMargins(offset, 0, offset, 0);
            result.setLayoutParams(params);
            // Cards stay hidden until their own load reports success in onDoneLoading.
            result.setVisibility(INVISIBLE);
            mCards.add(result);
            addView(result);

            result.setTimeperiod(mTimeperiod);
            result.setOnClickListener(onBringToFront);
            // Routes each card's load result back here so the chain and the restacking can run.
            result.setOnDoneLoadingListener(this);

            loadNextCard();
        }
    }

    private ObjectView getTagCard(){
        ObjectView result = null;

        switch(mCards.size()){
            case 0:
                result = new TagCard(mContext);
                // Tag cards use these fixed ids instead of the stack's id, which is why
                // setContactId ignores type 0.
                result.setContactId("#Groups");
                break;
            case 1:
                result = new TagCard(mContext);
                result.setContactId("#Users");
                break;
        }

        return result;
    }

    private ObjectView getCumulativeCard(){
        ObjectView result = null;

        switch(mCards.size()){
            case 0:
                result = new ChartCard(mContext, 0);
                break;
            case 1:
                result = new ChartCard(mContext, 1);
                break;
        }

        if(result != null){
            // Chart cards take the stack's current id, and setContactId forwards later changes to
            // every card.
            result.setContactId(mId);
        }

        return result;
    }

    private ObjectView getPiesCard(){
        ObjectView result = null;

        switch(mCards.size()){
            case 0:
                result = new ChartCard(mContext, 2);
                break;
            case 1:
                result = new ChartCard(mContext, 3);
                break;
        }

        if(result != null){
            result.setContactId(mId);
        }

        return result;
    }

    View.OnClickListener onBringToFront = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The last child is drawn on top, so it is the front card.
            boolean topCard = getChildAt(getChildCount() - 1).equals(view);

            if(topCard && mShareMode) {
                onShare.onClick(view);
            }else if(!topCard) {
                // Moves the view to the end of the child list, so it becomes the front card and is
                // placed last in the restack below.
                view.bringToFront();

                int visibleViews = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    if (getChildAt(i).getVisibility() == View.VISIBLE) {
                        visibleViews++;
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    int currentView = 0;

                    for (int i = 0; i < getChildCount(); i++) {
                        if (getChildAt(i).getVisibility() == View.VISIBLE) {
                            // Back cards shrink by 2% for each card in front of them. With three
                            // visible cards the scales are 0.96, 0.98 and 1.0, and the shifts are
                            // 0, 1 and 2 header heights.
                            float scale = 1.0f - (0.02f * (visibleViews - currentView - 1));
                            View target = getChildAt(i);
                            AnimatorSet anim = new AnimatorSet();
                            ObjectAnimator mover = ObjectAnimator.ofFloat(target, "translationY", mHeaderHeight * currentView);
                            ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, "scaleX", scale);
                            ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, "scaleY", scale);
                            anim.playTogether(mover, scaleX, scaleY);
                            anim.start();
                            currentView++;
                        }
                    }
                }

                // Makes older releases rerun onLayout with the new child order.
                requestLayout();
            }
        }
    };

    protected void onLayout(boolean changed, int l, int t, int r, int b){
        int count = getChildCount();

        if(count != 0) {
            int w = r - l;

            // Older releases have no property animation, so visible cards are placed at their
            // offsets directly and invisible ones are not laid out.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                int currentView = 0;

                for (int i = 0; i < getChildCount(); i++) {
                    if (getChildAt(i).getVisibility() == View.VISIBLE) {
                        getChildAt(i).layout(0, mHeaderHeight * currentView, w, mHeaderHeight * currentView + getChildAt(i).getMeasuredHeight());
                        currentView++;
                    }
                }
            } else {
                // Every child sits at the top here, and the translationY set by the animators
                // supplies each offset.
                for (int i = 0; i < count; i++) {
                    getChildAt(i).layout(0, 0, w, getChildAt(i).getMeasuredHeight());
                }
            }
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int maxHeight = 0;
        int visibleViews = 0;

        // The first pass measures with unconstrained height to find the tallest visible card.
        measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        for(int i = 0; i < getChildCount(); i++){
            if(getChildAt(i).getVisibility() == View.VISIBLE){
                maxHeight = Math.max(maxHeight, getChildAt(i).getMeasuredHeight());
                visibleViews++;
            }
        }

        // The second pass caps each child at that height. The running max is kept, so the result
        // is never below the first pass.
        measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));

        for(int i = 0; i < getChildCount(); i++){
            if(getChildAt(i).getVisibility() == View.VISIBLE) {
                maxHeight = Math.max(maxHeight, getChildAt(i).getMeasuredHeight());
            }
        }

        // Height is the tallest card plus one header strip per extra visible card. For example, a
        // 300 px card, three visible cards and a 50 px header give 400; no visible card gives 0.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                maxHeight + mHeaderHeight * Math.max(0, visibleViews - 1));
    }

    @Override
    public void onUpdate() {
        // Needs at least one card, because get(size - 1) throws on an empty list.
        mCards.get(mCards.size() - 1).update();
    }

    @Override
    public void onDoneLoading(View view, boolean result) {
        if(view != null) {
            // A view not found in mCards (index -1) still gets its visibility set, but it triggers
            // no further load.
            int i = mCards.indexOf(view);
            if (i != -1) {
                if (i > 0) {
                    // Every finished card, whether it failed or not, starts the load of the card
                    // before it: card 1 finishing updates card 0.
                    mCards.get(i - 1).update();
                }
            }

            if (result) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.INVISIBLE);
            }

            int visibleViews = 0;
            for (i = 0; i < getChildCount(); i++) {
                if (getChildAt(i).getVisibility() == View.VISIBLE) {
                    visibleViews++;
                }
            }

            // The stack reports success if any card is visible, so one failed chart still leaves
            // the stack shown. With none visible it reports false.
            if (visibleViews > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    int currentView = 0;

                    for (i = 0; i < getChildCount(); i++) {
                        if (getChildAt(i).getVisibility() == View.VISIBLE) {
                            float scale = 1.0f - (0.02f * (visibleViews - currentView - 1));
                            View target = getChildAt(i);
                            AnimatorSet anim = new AnimatorSet();
                            ObjectAnimator mover = ObjectAnimator.ofFloat(target, "translationY", mHeaderHeight * currentView);
                            ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, "scaleX", scale);
                            ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, "scaleY", scale);
                            anim.playTogether(mover, scaleX, scaleY);
                            anim.start();
                            currentView++;
                        }
                    }
                }

                requestLayout();
                doneLoading(true);
            }else{
                doneLoading(false);
            }
        }
    }

    @Override
    public void setShareMode(boolean value){
        mShareMode = value;

        for (ObjectView objectView: mCards) {
            // Forwarded so each card follows the stack's share mode.
            objectView.setShareMode(value);
        }
    }

    @Override
    public void setTimeperiod(String timeperiod){
        super.setTimeperiod(timeperiod);

        for (ObjectView objectView: mCards) {
            objectView.setTimeperiod(timeperiod);
        }
    }

    @Override
    public void setContactId(String id) {
        // Tag stacks keep their fixed ids, so for type 0 the id is neither stored nor forwarded.
        if(mType != 0) {
            super.setContactId(id);

            for (ObjectView objectView : mCards) {
                objectView.setContactId(id);
            }
        }
    }

}
