/*
 * One effect choice: an id from EffectManager plus its parameters as strings, made Parcelable so
 * it can travel in a Parcel. Writing and reading must keep the same order: id first, then the
 * string list.
 */
package com.cybefen.android.photoeditor.effect;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EffectParam implements Parcelable {
	public int effectId = -1;
	public List<String> params = new ArrayList<String>();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(effectId);
		dest.writeStringList(params);
	}

	public static final Parcelable.Creator<EffectParam> CREATOR
		= new Parcelable.Creator<EffectParam>()
	{
		public EffectParam createFromParcel(Parcel in) {
			return new EffectParam(in);
		}

		public EffectParam[] newArray(int size) {
			return new EffectParam[size];
		}
	};

	/**
	 * Reads in exactly the order writeToParcel wrote; readStringList fills the list the field
	 * initializer already created before this body runs.
	 */
	private EffectParam(Parcel in) {
		effectId = in.readInt();
		in.readStringList(params);
	}

	public EffectParam() {
	}
}
