/*
 * Groups small holder types used as event messages. Three carry no data, so only their type
 * matters to a receiver. Each of the others carries one public value, set once by its constructor.
 */
package com.jalrarex.chufaba.model;

import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;

import java.util.ArrayList;

public class EventBusModel {

     public static class SubmitOrderEvent{}
     public static class PayEvent {
         /**
          * Carries a numeric result code with no further meaning defined here.
          */
         public int code;

         public PayEvent(int code) {
             this.code = code;
         }
     }

         public static class SubmitOrderPhoneNum {
         public String phone;

         public SubmitOrderPhoneNum(String phone) {
             this.phone = phone;
         }
     }

     public static class LoginEvent {}
     public static class NewUserEvent {}

     public static class ResetPackageEvent{
        public String packageId;

         public ResetPackageEvent(String packageId) {
             this.packageId = packageId;
         }
     }

     public static class TargetUserEvent {
         public boolean isTargetUser;

         public TargetUserEvent(boolean isTargetUser) {
             this.isTargetUser = isTargetUser;
         }
     }

     /**
      * Keeps the list reference it is given, so later changes the sender makes to that list show
      * in the event.
      */
     public static class UpdateSelectedDestination {
         public ArrayList<DestinationBean.DestinationItemBean> selectedDestination;

         public UpdateSelectedDestination(ArrayList<DestinationBean.DestinationItemBean> selectedDestination) {
             this.selectedDestination = selectedDestination;
         }
     }

}
