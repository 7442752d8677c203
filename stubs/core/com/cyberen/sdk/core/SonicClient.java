/*
 * Stand-in for the sonic SDK core (microphone listener and content server client), which can't be
 * had: the client interface that the SDK's UI layer implements.
 */
package com.cyberen.sdk.core;

import com.cyberen.sdk.core.objects.SonicActivation;
import com.cyberen.sdk.core.objects.SonicContent;

import java.util.List;

public interface SonicClient {
	void cacheOfflineContent(Sonic sonic, List<SonicContent> content);

	void deletedContentWithIdentifier(Integer id);

	boolean didHearCode(Sonic sonic, String guid, long activationDelay);

	void didReceiveActivations(Sonic sonic, List<SonicActivation> activations);

	boolean inForeground();
}
