/*
 * Parses a product identifier of the form game_amount, optionally followed by ";suffix". It keeps
 * the base identifier and the suffix apart, so the game part and the premium amount are read from
 * underscore-separated fields, and the suffix can be reattached on output.
 */
package com.soldelin.androidpayment;

@Api
public class IGProductIdentifier {
    private String productIdentifier;
    private String suffix;

    @Api
    public IGProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
        String[] productIdComponents = productIdentifier.split("_");
        // The count is taken on the full input, suffix included; an identifier with fewer than two
        // underscore fields, such as "game", is rejected.
        if (productIdComponents.length < 2) {
            throw new IllegalArgumentException("The productIdentifier needs to match {game}_{amounOfPremium}_*");
        }

        /* Checks to see if a suffix was attached to the productIdentifier like this: productIdentifier;suffix
         * and extracts it.
         */
        if (productIdentifier.contains(";")) {
            String[] components = this.productIdentifier.split(";");
            this.productIdentifier = components[0];

            // Only the text between the first and second semicolons becomes the suffix: "g_5;x;y"
            // gives identifier "g_5" and suffix "x", while "g_5;" splits to a single element and
            // leaves the suffix null.
            if (components.length > 1) {
                suffix = components[1];
            }
        }
    }

    @Api
    public String getGameIdentifier() {
        return productIdentifier.split("_")[0];
    }

    @Api
    public int getNumberOfPremiumToPurchase() {
        String numberOfPremiumToPurchaseString = productIdentifier.split("_")[1];
        // Integer.valueOf throws NumberFormatException when the second field is not an integer,
        // for example "g_five".
        return Integer.valueOf(numberOfPremiumToPurchaseString);
    }

    @Api
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    @Override
    @Api
    public String toString() {
        return productIdentifier;
    }

    @Api
    public String toStringIncludingSuffix() {
        String string = toString();
        // A null or empty suffix yields just the identifier; "g_5" with suffix "x" yields "g_5;x",
        // which the constructor parses back into the same two parts.
        if (suffix != null && !suffix.isEmpty()) {
            string = String.format("%s;%s", string, suffix);
        }
        return string;
    }

    /**
     * @deprecated This method just returns the string without suffix, which is anyways default behaviour of toString().
     */
    @Deprecated
    public String toStringExcludingSuffix() {
        return toString();
    }

}
