/*
 * Adds a creation-time string to the list-item contract of IFindItemVO.
 */
package com.jalrarex.chufaba.model.VO;

public interface IFavouriteVO extends IFindItemVO {
    String getCreatedAt();
}
