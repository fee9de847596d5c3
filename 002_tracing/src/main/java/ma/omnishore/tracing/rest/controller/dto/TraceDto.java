/*
 * Carries the text criteria of a trace search: user, uorg, action, a date range and an attribute
 * query with its code table, set and read only through the accessors.
 */
package ma.omnishore.tracing.rest.controller.dto;

import java.util.Map;

/**
 * Search criteria for traces. Dates are written dd/MM/yyyy HH:mm:ss. searchQuery names
 * attributes as [code] placeholders, and codes maps each code to an attribute key.
 */
public class TraceDto {

	private String user;

	private String uorg;

	private String action;

	private String dateFrom;

	private String dateTo;

	/**
	 * For example, a query naming [a1] with codes {a1: Invoice->amount} refers to the attribute
	 * key Invoice->amount.
	 */
	private String searchQuery;

	private Map<String, String> codes;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUorg() {
		return uorg;
	}

	public void setUorg(String uorg) {
		this.uorg = uorg;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(String dateFrom) {
		this.dateFrom = dateFrom;
	}

	public String getDateTo() {
		return dateTo;
	}

	public void setDateTo(String dateTo) {
		this.dateTo = dateTo;
	}

	public String getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

	public Map<String, String> getCodes() {
		return codes;
	}

	public void setCodes(Map<String, String> codes) {
		this.codes = codes;
	}
}
