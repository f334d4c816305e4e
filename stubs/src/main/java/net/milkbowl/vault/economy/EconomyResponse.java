// Stand-in for Vault's EconomyResponse, which no registry here serves: only the members SolbevoSoup reads.
package net.milkbowl.vault.economy;

public class EconomyResponse {
	public final String errorMessage;

	public EconomyResponse(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean transactionSuccess() {
		// Success here means a null error message. Vault's own class checks a response type
		// instead.
		return errorMessage == null;
	}
}
