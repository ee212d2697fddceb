package com.sollezo.adapters.listbottomlabel;

import com.sollezo.adapters.listbottomlabel.ListViewBottomLabelUtils.BottomLabelIdentifier;

/**
 * One configured bottom label of a list cell: what it shows and its icon (-1 for none).
 */
public class BottomLabel {

	public BottomLabelIdentifier identifier;
	public int labelIconID;

	public BottomLabel(BottomLabelIdentifier identifier, int labelIconID) {
		this.identifier = identifier;
		this.labelIconID = labelIconID;
	}

	public BottomLabelIdentifier getIdentifier() {
		return identifier;
	}

	public int getLabelIconID() {
		return labelIconID;
	}
}
