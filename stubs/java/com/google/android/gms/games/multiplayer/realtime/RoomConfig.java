package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Multiplayer;

import java.util.ArrayList;

/** Stand-in for Play Games' RoomConfig: how a room is made or joined, and the listeners the server calls for it. */
public class RoomConfig {
	private RoomUpdateListener roomUpdateListener;
	private RoomStatusUpdateListener roomStatusUpdateListener;
	private RealTimeMessageReceivedListener messageReceivedListener;
	private int variant = -1;
	private final ArrayList<String> invitedPlayerIds = new ArrayList<>();
	private Bundle autoMatchCriteria;
	private String invitationId;

	public static class Builder {
		private final RoomConfig config = new RoomConfig();

		public Builder setMessageReceivedListener( RealTimeMessageReceivedListener listener ) { config.messageReceivedListener = listener; return this; }

		public Builder setRoomStatusUpdateListener( RoomStatusUpdateListener listener ) { config.roomStatusUpdateListener = listener; return this; }

		public Builder setVariant( int variant ) { config.variant = variant; return this; }

		public Builder addPlayersToInvite( String... playerIds ) { for( String id : playerIds ) config.invitedPlayerIds.add( id ); return this; }

		public Builder setAutoMatchCriteria( Bundle criteria ) { config.autoMatchCriteria = criteria; return this; }

		public Builder setInvitationIdToAccept( String invitationId ) { config.invitationId = invitationId; return this; }

		/**
		 * Returns the builder's one config, so setters called later still change it, while Play
		 * Games builds a separate config.
		 */
		public RoomConfig build() { return config; }
	}

	public static Builder builder( RoomUpdateListener listener ) {
		Builder builder = new Builder();
		builder.config.roomUpdateListener = listener;
		return builder;
	}

	public static Bundle createAutoMatchCriteria( int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask ) {
		Bundle criteria = new Bundle();
		criteria.putInt( Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers );
		criteria.putInt( Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers );
		criteria.putLong( "exclusive_bit_mask", exclusiveBitMask );
		return criteria;
	}

	public RoomUpdateListener getRoomUpdateListener() { return roomUpdateListener; }

	public RoomStatusUpdateListener getRoomStatusUpdateListener() { return roomStatusUpdateListener; }

	public RealTimeMessageReceivedListener getMessageReceivedListener() { return messageReceivedListener; }

	public int getVariant() { return variant; }

	public ArrayList<String> getInvitedPlayerIds() { return invitedPlayerIds; }

	public Bundle getAutoMatchCriteria() { return autoMatchCriteria; }

	public String getInvitationId() { return invitationId; }
}
