package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for Play Games' Invitation: its id and the match variant; the inbox hands it back in an intent. */
public class Invitation implements Parcelable {
	private final String invitationId;
	private final int variant;

	public Invitation( String invitationId, int variant ) {
		this.invitationId = invitationId;
		this.variant = variant;
	}

	public String getInvitationId() { return invitationId; }

	public int getVariant() { return variant; }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		out.writeString( invitationId );
		out.writeInt( variant );
	}

	public static final Creator<Invitation> CREATOR = new Creator<Invitation>() {
		public Invitation createFromParcel( Parcel in ) { return new Invitation( in.readString(), in.readInt() ); }

		public Invitation[] newArray( int size ) { return new Invitation[size]; }
	};
}
