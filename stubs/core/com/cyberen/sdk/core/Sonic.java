/*
 * Stand-in for the sonic SDK core, which listens through the microphone and asks the SDK's server
 * for content. Neither the device nor that server is rebuilt: hearCode plays both parts, handing a
 * heard guid and its activations to the client as the core would.
 */
package com.cyberen.sdk.core;

import android.content.Context;

import com.cyberen.sdk.core.objects.SonicActivation;
import com.cyberen.sdk.core.objects.SonicContent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Sonic {

	private static final Sonic INSTANCE = new Sonic();

	private final Map<Long, SonicContent> contents = new LinkedHashMap<Long, SonicContent>();
	private SonicClient client;
	private boolean listening;

	public static Sonic get() {
		return INSTANCE;
	}

	public synchronized void initialize(Context context, SonicClient client, String apiKey) {
		this.client = client;
	}

	public synchronized void startListening() {
		listening = client != null;
	}

	public synchronized void shutdown() {
		listening = false;
		client = null;
	}

	public synchronized SonicContent getContent(long id) {
		return contents.get(id);
	}

	public synchronized List<SonicContent> getAllActiveContent() {
		return new ArrayList<SonicContent>(contents.values());
	}

	/**
	 * The microphone heard guid and the server answered with activations: the client may refuse
	 * the guid; otherwise their content is kept, offered for offline caching, then delivered.
	 */
	public void hearCode(String guid, List<SonicActivation> activations) {
		SonicClient listener;
		synchronized (this) {
			listener = listening ? client : null;
		}
		if (listener == null || !listener.didHearCode(this, guid, 0)) {
			return;
		}
		List<SonicContent> delivered = new ArrayList<SonicContent>();
		synchronized (this) {
			for (SonicActivation activation : activations) {
				contents.put(activation.getContent().getId(), activation.getContent());
				delivered.add(activation.getContent());
			}
		}
		listener.cacheOfflineContent(this, delivered);
		listener.didReceiveActivations(this, activations);
	}
}
