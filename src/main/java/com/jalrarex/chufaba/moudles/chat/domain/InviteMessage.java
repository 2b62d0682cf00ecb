/*
 * Only holds the nested enum of invite states; the outer class has no fields or methods.
 */
package com.jalrarex.chufaba.moudles.chat.domain;

public class InviteMessage {
    public enum InviteMesageStatus {
        BEINVITEED,
        BEREFUSED,
        BEAGREED,
        BEAPPLYED,
        AGREED,
        REFUSED
    }
}
