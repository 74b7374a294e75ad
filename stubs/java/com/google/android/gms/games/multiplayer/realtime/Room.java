package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in for Play Games' Room as the server keeps it: an id, the config it was made or joined
 * with, its participants by id (tests add peers here) and the messages sent in it, each kept as
 * "recipientId reliable|unreliable data".
 */
public class Room {
	public final RoomConfig config;
	public final LinkedHashMap<String, Participant> participants = new LinkedHashMap<>();
	public final List<String> sent = Collections.synchronizedList( new ArrayList<String>() );
	private final String roomId;

	Room( String roomId, RoomConfig config ) {
		this.roomId = roomId;
		this.config = config;
	}

	public String getRoomId() { return roomId; }

	public Bundle getAutoMatchCriteria() { return config.getAutoMatchCriteria(); }

	public ArrayList<String> getParticipantIds() { return new ArrayList<>( participants.keySet() ); }

	public Participant getParticipant( String participantId ) { return participants.get( participantId ); }
}
