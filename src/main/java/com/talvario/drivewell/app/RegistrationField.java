/*
 * Base class for one input row of a registration form. It holds the row's settings: type, name,
 * header and footer text, neighbor names and objects, dialog choices, icon, an optional flag and
 * Facebook hiding. It also holds the form's shared LinearLayout and inflater. Subclasses inflate
 * their own views, report whether they are empty or valid, and copy their value into a Profile.
 * displayHeader and displayFooter add a subtitle row to the shared layout only when their text is
 * non-empty.
 */
package com.talvario.drivewell.app;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.Profile;

import java.util.ArrayList;

public abstract class RegistrationField {
	protected String type;
	protected String fieldName;
	protected String fieldHeader, fieldFooter;
	/**
	 * neighborStrings holds names and neighbors holds field objects. Each has its own setter, and
	 * nothing here fills one from the other.
	 */
	protected String[] neighborStrings;
	protected ArrayList<RegistrationField> neighbors;
	
	/**
	 * Shared by every field of the form; the order in which fields and their headers and footers
	 * call addView is the order they appear on screen.
	 */
	protected LinearLayout linear;
	protected LayoutInflater inflater;
	protected View lineAbove;
	protected RegistrationFragment registrationFragment;
	
	protected Drawable icon;
	/**
	 * There is no getter here and it starts false; subclasses read it directly.
	 */
	protected boolean showLineAbove;
	/**
	 * Fields are required unless setOptional(true) is called.
	 */
	protected boolean isOptional = false;
	
	protected TextView tvHeader;
	protected TextView tvFooter;
	
	protected String[] dialogValues;
	protected String dialogBoxTitle;
	protected String dialogText;

	protected Profile profile;

	protected Drawable drawableLeft;

	protected boolean hideWithFacebook;
	
	public abstract void inflateField();
	
	public abstract EditText getEditText();
	
	public abstract boolean isEmpty();
	
	public abstract void fillProfile(Profile profile);
	
	public abstract boolean didFillProfile(Profile profile);

	public abstract boolean isValid();
	
	public abstract Boolean isValidCustom();
	
	public abstract void processFocusAutofill(RegistrationField currentField, String defaultText);
	
	public abstract boolean hideFieldWithFacebook();
	
	/**
	 * Strings start empty and arrays and lists start empty rather than null. Getters therefore
	 * return non-null values until a setter is given null. The fragment is copied from the helper
	 * once, here.
	 */
	public RegistrationField(String t, LinearLayout l, LayoutInflater i, RegistrationHelper helper) {		
		type = t;
		fieldName = "";
		fieldHeader = "";
		fieldFooter = "";
		neighborStrings = new String[] {};
		neighbors = new ArrayList<RegistrationField>();
		linear = l;
		inflater = i;
		icon = null;
		dialogValues = new String[] {};
		dialogBoxTitle = "";
		dialogText = "";
		profile = null;
		drawableLeft = null;
		hideWithFacebook = false;
		registrationFragment = helper.registrationFragment;
	}

	
	public String getType() {
		return type;
	}

	
	public void setType(String t) {
		type = t;
	}

	
	public String getFieldName() {
		return fieldName;
	}

	
	public void setFieldName(String n) {
		fieldName = n;
	}

	
	public String getFieldHeader() {
		return fieldHeader;
	}

	
	public void setFieldHeader(String fieldSubtitle) {
		this.fieldHeader = fieldSubtitle;
	}

	
	public String getFieldFooter() {
		return fieldFooter;
	}

	
	public void setFieldFooter(String fieldSubtitle) {
		this.fieldFooter = fieldSubtitle;
	}

	
	public String[] getNeighborStrings() {
		return neighborStrings;
	}

	
	public void setNeighborStrings(String[] neighbors) {
		this.neighborStrings = neighbors;
	}

	
	public ArrayList<RegistrationField> getNeighbors() {
		return neighbors;
	}

	
	public void setNeighbors(ArrayList<RegistrationField> neighbors) {
		this.neighbors = neighbors;
	}


	public Drawable getIcon() {
		return icon;
	}

	
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	
	public void setShowLineAbove(boolean showLineAbove) {
		this.showLineAbove = showLineAbove;
	}
	
	
	public boolean isOptional() {
		return isOptional;
	}
	
	
	public void setOptional(boolean isOptional) {
		this.isOptional = isOptional;
	}

	
	public String[] getDialogValues() {
		return dialogValues;
	}

	
	public void setDialogValues(String[] dialogValues) {
		this.dialogValues = dialogValues;
	}

	
	public String getDialogBoxTitle() {
		return dialogBoxTitle;
	}

	
	public void setDialogBoxTitle(String dialogBoxTitle) {
		this.dialogBoxTitle = dialogBoxTitle;
	}

	
	public String getDialogText() {
		return dialogText;
	}

	
	public void setDialogText(String dialogText) {
		this.dialogText = dialogText;
	}


	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public void setDrawableLeft(Drawable drawableLeft) {
		this.drawableLeft = drawableLeft;
	}

	
	public void setHideWithFacebook(boolean hideWithFacebook) {
		this.hideWithFacebook = hideWithFacebook;
	}

	
	protected void displayHeader(){
		 // The subtitle layout is inflated on every call, even when the header is empty and the
		 // view is thrown away. When the header is empty, tvHeader stays as it was, which is null
		 // unless set earlier.
		 RelativeLayout headerLayout = (RelativeLayout) inflater.inflate(R.layout.reg_subtitle, null, false);
		 
		 if (this.fieldHeader != null && !this.fieldHeader.equals("")) {
			 // Each call with a non-empty header adds another subtitle row, so calling this twice
			 // shows the header twice.
			 linear.addView(headerLayout);
			 
			 tvHeader = (TextView) headerLayout.findViewById(R.id.tvRegSubtitle);
			 tvHeader.setText(this.fieldHeader);
		 }
	}
	
	
	protected void displayFooter(){
		 // Works the same way as displayHeader, using fieldFooter and tvFooter; call it after the
		 // field's own views so the footer appears below them.
		 RelativeLayout footerLayout = (RelativeLayout) inflater.inflate(R.layout.reg_subtitle, null, false);
		 
		 if (this.fieldFooter != null && !this.fieldFooter.equals("")) {
			 linear.addView(footerLayout);
			 
			 tvFooter = (TextView) footerLayout.findViewById(R.id.tvRegSubtitle);
			 tvFooter.setText(this.fieldFooter);
		 }
	}

	
}
