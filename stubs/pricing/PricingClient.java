// Stand-in: the carrier-billing SDK's pricing client (pricing.PricingClient), missing from the sources; written from the Pricing interface PricingFactory returns it as.
package pricing;

import com.garsafen.mobile.api.PricePoint;
import com.garsafen.mobile.api.Pricing;

import java.util.ArrayList;
import java.util.List;

/**
 * A price lookup for a merchant's service in a country. The stand-in knows no carrier's prices: a
 * complete lookup answers no price points with a non-zero code, an incomplete one names what it lacks.
 */
public class PricingClient implements Pricing {
    private String serviceId;
    private String merchantId;
    private String apiKey;
    private String country;
    private int resultCode = -1;
    private String resultMessage = "No pricing call made";

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void doPricingCall() {
        resultCode = 1;
        if (merchantId == null || apiKey == null) resultMessage = "No merchant id or API key set";
        else if (serviceId == null || country == null) resultMessage = "No service id or country set";
        else resultMessage = "No price points for service " + serviceId + " in " + country + ": no carrier billing here";
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return null;
    }

    public String getReferenceCurrency() {
        return null;
    }

    public List<PricePoint> getPricePointList() {
        return new ArrayList<>();
    }
}
