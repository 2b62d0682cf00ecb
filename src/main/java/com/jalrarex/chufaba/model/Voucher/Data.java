/*
 * Wraps the voucher list under the key quan inside a Voucher response.
 */
package com.jalrarex.chufaba.model.Voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({
        "quan"
})
public class Data {

    // Empty by default, so an absent quan key yields no vouchers rather than a null list.
    @JsonProperty("quan")
    private List<Quan> quan = new ArrayList<Quan>();

    public Data() {
    }

    @JsonProperty("quan")
    public List<Quan> getQuan() {
        return quan;
    }
}
