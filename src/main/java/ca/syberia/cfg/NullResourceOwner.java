/*
 * A resource owner that holds nothing. Its lookups return null, false or 0, its mutators do
 * nothing, and its two template operations throw UnsupportedOperationException.
 */
package ca.syberia.cfg;

import ca.syberia.cfg.templates.TemplatedEntry;
import ca.syberia.field.NmxField;
import ca.syberia.meta.Label;
import ca.syberia.rdf.MetaBundle;

import java.util.Collection;
import java.util.List;

public class NullResourceOwner implements ResourceOwner {
	public void addCrossProposals(ResourceInfo proposal)
			throws ValidationException {
	}

	public TemplatedEntry addTemplatedEntry(NmxField entryToCopy)
			throws UnsupportedOperationException {
		// Both template operations throw, matching hasTemplate returning false.
		throw new UnsupportedOperationException();
	}

	public ConfigResponse deleteTemplatedEntry(NmxField entryToDelete)
			throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public MetaBundle getData() {
		// This and the other object getters return null rather than an empty bundle or collection,
		// so callers must test for null.
		return null;
	}

	public MetaBundle getDataForAll() {
		return null;
	}

	public MetaBundle getMetadata() {
		return null;
	}

	public Collection getResourceUris() {
		return null;
	}

	public boolean hasTemplate() {
		return false;
	}

	public void initApplyTransaction() {
	}

	public boolean accept(List messages) throws ValidationException {
		// accept and propose return false without reading their arguments or adding messages.
		return false;
	}

	public void addRdf(ResourceInfo rdf, NmxField uri) {
	}

	public void addViewRdf(ResourceInfo rdf, ViewGuru viewGuru, NmxField composite) {
	}

	public void clearProposed() {
	}

	/**
	 * commit and verify leave the messages list untouched and never throw.
	 */
	public void commit(List messages) throws CommitException {
	}

	public Label getLabel() {
		return null;
	}

	public NmxField getType() {
		return null;
	}

	public int getTypeIndex() {
		return 0;
	}

	public NmxField getUri() {
		return null;
	}

	public NmxField getViewUri() {
		return null;
	}

	public boolean hasChildren() {
		return false;
	}

	public void internalize(MetaBundle external, MetaBundle internal,
			NmxField ownerTypeUri, int ownerTypeIndex) {
	}

	public boolean isBasedOnTemplate() {
		return false;
	}

	public boolean isOwner() {
		// The only method here that answers true.
		return true;
	}

	public boolean propose(ResourceInfo proposed, List messages) {
		return false;
	}

	public void verify(List messages) {
	}
}
