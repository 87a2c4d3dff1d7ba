/*
 * Abstract, serializable description of a dialog: identifiers for the title, description, three
 * buttons and a check box, plus cancelability and the check box's starting state. The shown
 * subclasses add no fields, only a distinct type. Every value is boxed and starts null. Each
 * setter returns the same instance, so an alert can be built in one chained expression.
 */
package com.garsabex.macarthurstudybible.models.alerts;

import java.io.Serializable;

public abstract class GeneralAlert implements Serializable {

    /**
     * Boxed Integer fields stay null until set, so a reader can tell "never given" apart from an
     * id of 0.
     */
    private Integer mTitleResId;
    private Integer mDescResId;
    private Integer mNeutralButtonResId;
    private Integer mPositiveButtonResId;
    private Integer mNegativeButtonResId;
    private Integer mCheckBoxResId;
    /**
     * These flags are also null until set; unboxing an unset one into a boolean throws
     * NullPointerException.
     */
    private Boolean mIsCancelable;
    private Boolean mIsCheckBoxCheckedDefault;

    /**
     * Protected, so instances come only from subclasses such as NeutralAlert or from code in this
     * package.
     */
    protected GeneralAlert() { }

    public Integer getTitleResId() {
        return mTitleResId;
    }

    /**
     * Returns this typed as GeneralAlert, so new NeutralAlert().setTitleResId(a).setDescResId(b)
     * chains, but the chain's static type is GeneralAlert, not the subclass.
     */
    public GeneralAlert setTitleResId(Integer titleResId) {
        this.mTitleResId = titleResId;
        return this;
    }

    public Integer getDescResId() {
        return mDescResId;
    }

    public GeneralAlert setDescResId(Integer descResId) {
        this.mDescResId = descResId;
        return this;
    }

    public Integer getNeutralButtonResId() {
        return mNeutralButtonResId;
    }

    public GeneralAlert setNeutralButtonResId(Integer neutralButtonResId) {
        this.mNeutralButtonResId = neutralButtonResId;
        return this;
    }

    public Integer getPositiveButtonResId() {
        return mPositiveButtonResId;
    }

    public GeneralAlert setPositiveButtonResId(Integer positiveButtonResId) {
        this.mPositiveButtonResId = positiveButtonResId;
        return this;
    }

    public Integer getNegativeButtonResId() {
        return mNegativeButtonResId;
    }

    public GeneralAlert setNegativeButtonResId(Integer negativeButtonResId) {
        this.mNegativeButtonResId = negativeButtonResId;
        return this;
    }

    public Integer getCheckBoxResId() {
        return mCheckBoxResId;
    }

    public GeneralAlert setCheckBoxResId(Integer checkBoxResId) {
        this.mCheckBoxResId = checkBoxResId;
        return this;
    }

    public Boolean getIsCancelable() {
        return mIsCancelable;
    }

    public GeneralAlert setIsCancelable(Boolean isCancelable) {
        this.mIsCancelable = isCancelable;
        return this;
    }

    public Boolean getIsCheckBoxCheckedDefault() {
        return mIsCheckBoxCheckedDefault;
    }

    public GeneralAlert setIsCheckBoxCheckedDefault(Boolean isCheckBoxCheckedDefault) {
        this.mIsCheckBoxCheckedDefault = isCheckBoxCheckedDefault;
        return this;
    }
}
