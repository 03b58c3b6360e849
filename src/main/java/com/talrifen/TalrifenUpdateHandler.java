package com.talrifen;

import java.util.List;

/**
 * The update manager's plug-in point: fetches and compares a type definition, and downloads one
 * resource.
 */
public interface TalrifenUpdateHandler {

	void setTimeout(int seconds);

	List<TalrifenUpdateResource> sync(String url, List<TalrifenUpdateResource> into) throws TalrifenUpdateException;

	List<TalrifenUpdateResource> syncFromAsset(String bootstrapName, List<TalrifenUpdateResource> into) throws TalrifenUpdateException;

	List<TalrifenUpdateResource> syncFromLocal(String localBootstrap, List<TalrifenUpdateResource> into) throws TalrifenUpdateException;

	boolean download(TalrifenUpdateResource resource, String dirPath) throws TalrifenUpdateException;

	void success(TalrifenUpdateResource resource) throws TalrifenUpdateException;
}
