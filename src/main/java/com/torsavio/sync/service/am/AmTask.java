/*
 * Builds a batch of account-management transactions from numeric type codes, sends them through an
 * AMManager and turns their outcomes into one response Event. The constructor fills the parameter
 * fields in three passes: session preferences, then preferences of the account named in the input,
 * then values from the input table, with each later pass overwriting the earlier one. execute()
 * turns each code into an AMTransaction via addTransaction, sends the whole batch once, and
 * converts each outcome with getTransactionResult, routing failures through failResultEvent.
 * cancel() sets a volatile flag that execute checks between steps and that the manager can poll
 * through isInterruptRequested, because the task registers itself as the manager's interrupt
 * requestor. execute clears the manager reference when it finishes, so a task carries out one
 * batch.
 */
package com.torsavio.sync.service.am;

import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.sync.service.common.ErrorCodes;
import com.torsavio.sync.service.common.SyncplatformServiceException;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.am.AMManager;
import com.torsavio.syncml.sdk.am.AMTransaction;
import com.torsavio.syncml.sdk.am.InterruptRequestor;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Internal class
 * Sends AM transactions
 */
public class AmTask implements InterruptRequestor {
   /**
    * Volatile so that a cancel() from another thread is seen by the thread running execute and by
    * the manager polling isInterruptRequested.
    */
   private volatile boolean fCancelled = false;

   private AmService fAmService;
   /**
    * Copied into the "id" property of the response event built by execute.
    */
   private Object    fUniqueToken;
   /**
    * Either a single Integer type code or a Vector of Integer codes; null or any other type makes
    * execute fail with INVALID_PARAMETERS_ERROR.
    */
   private Object    fTransactions;
   /**
    * Set to null in execute's finally block, on every exit path.
    */
   private AMManager fAMManager;

   /**
    * These fields start null; absent preference keys give "" through the getString defaults, while
    * fields never reached by any pass stay null.
    */
   private String fPlatform;
   private String fPhoneNumber;
   private String fDeviceModel;
   private String fClientVersion;
   private String fDeviceBaseModel;
   /**
    * The user name, auth user name, password, auth password and account name come from account
    * preferences only when the input names an account; otherwise only the input table can set
    * them.
    */
   private String fUserName;
   private String fAuthUserName;
   private String fDeviceId;
   private String fPassword;
   private String fAuthPassword;
   private String fAccountName;
   /**
    * Read only from session preferences; stays false when there are none.
    */
   private boolean fIsTabletApp;
   
   // Parameters read from the event only
   private String fSubscriberId;
   /**
    * True only when the input holds Boolean.TRUE under "amPinSms"; a String "true" or a missing
    * key gives false.
    */
   private boolean fPinSms;
   private String fNewPassword;
   private String fNewNumber;
   private String fSchedule;
   private String fEmail;

   //--------------------------------------------------------------------
   public AmTask(AmService amService, Hashtable inputParameters, Object uniqueToken, Object transactions, AMManager amManager) {
      // The four constructor arguments are stored as given; only the input table is parsed below.
      fAmService    = amService;
      fUniqueToken  = uniqueToken;
      fTransactions = transactions;
      fAMManager    = amManager;

      // Registering this task lets the manager ask isInterruptRequested while it works, so
      // cancel() can reach into a send already under way.
      fAMManager.setInterruptRequestor(this);
      
      Preferences accountPreferences = null;
      String accountNameInternal = null;
      
      // we only use account if input is account name
      
      if (inputParameters != null){
    	  // The account name is taken only from the input table, not from session preferences.
    	  if (inputParameters.containsKey("accountName"))
    		  accountNameInternal = (String) inputParameters.get("accountName");
      }
        
      if (accountNameInternal != null)
      {
    	  // Without an account name no account preferences are read, so the account-level fields
    	  // below are skipped.
    	  accountPreferences = fAmService.getAccountPreferences(accountNameInternal);
      }
      	  
      Preferences prefs = fAmService.getSessionPreferences();

      // All preference reads, including the account ones, sit inside this check, so with no
      // session preferences only the input table supplies values.
      if (prefs != null) {
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: Reading parameters from Session: ");
         fPlatform = prefs.getString("platform", "");
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: platform " + fPlatform);

         fPhoneNumber = prefs.getString("phoneNumber", "");   
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: phone number " + fPhoneNumber);
         
         fDeviceModel       = prefs.getString("syncplatform_device_model", "");
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: device model " + fDeviceModel);

         fClientVersion     = prefs.getString("syncplatform_device_software_version", "");
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: client version " + fClientVersion);

         fDeviceBaseModel   = prefs.getString("syncplatform_device_base_model", "");
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: device base model " + fDeviceBaseModel);         
          
         // User 
        
         if (accountPreferences != null)
        	 fUserName = accountPreferences.getString("userName", "");
         // The user name is logged whether or not account preferences were available, so it may
         // show as null.
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: user name " + fUserName);
         
         if (accountPreferences != null)
        	 fAuthUserName       = accountPreferences.getString("authUsername", "");
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: auth username " + fAuthUserName);
        
         // Device
         
         fDeviceId          = prefs.getString("device_id", "");
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: device id " + fDeviceId);
        
         // Password
         
         if (accountPreferences != null)
        	 fPassword           = accountPreferences.getString("PIN", "");
         // Only the presence of the password is logged: null when unset, a mask otherwise.
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: password " + (fPassword == null ? null : "******"));   
         
         if (accountPreferences != null)
        	 fAuthPassword  = accountPreferences.getString("authPasswd", ""); // auth pin.
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: auth password " + (fAuthPassword == null ? null : "******"));        
        
         // AccountName  
         
         if (accountPreferences != null)
        	 fAccountName  = accountPreferences.getString("accountName", "");  // account name.
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: account Name " + fAccountName);
         
         //isTablet        
         fIsTabletApp = prefs.getBoolean("device_tablet_type", false);
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: isTabletApp" + fIsTabletApp);
      }

      // Second pass, so input values win: with "phoneNumber" A in session preferences and B in the
      // input, the task uses B.
      if (inputParameters != null) {
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: Reading parameters from Event: ");
         
         // Each key is copied only when present, so a missing key leaves the preference value in
         // place; a Hashtable holds no null values, so a present key always brings a value, and a
         // non-String one throws ClassCastException out of the constructor.
         if (inputParameters.containsKey("PIN")){
        	 fPassword          = (String) inputParameters.get("PIN");
             amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: password " + (fPassword == null ? null : "******"));
         }

         if (inputParameters.containsKey("phoneNumber")){
        	 fPhoneNumber       = (String) inputParameters.get("phoneNumber");
             amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: phone number " + fPhoneNumber);
         }
         
         if (inputParameters.containsKey("authPasswd")){
        	 fAuthPassword      = (String) inputParameters.get("authPasswd");
             amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: auth password " + (fAuthPassword == null ? null : "******"));
         }
        
         if (inputParameters.containsKey("userName")) {
        	 fUserName          = (String) inputParameters.get("userName");
             amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: user name " + fUserName);
         }
         
         if (inputParameters.containsKey("device_id")) {
        	 fDeviceId          = (String) inputParameters.get("device_id");
             amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: device id " + fDeviceId);
         }
         
         if (inputParameters.containsKey("authUsername")){
        	 fAuthUserName       = (String) inputParameters.get("authUsername");
             amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: auth username " + fAuthUserName);
         }
         
         if (inputParameters.containsKey("accountName")){
        	 fAccountName       = (String) inputParameters.get("accountName");
             amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: account Name " + fAccountName);
         }
         
         // The am-prefixed keys are read without a presence check, so a missing key sets the field
         // to null; these fields come from the input alone.
         fSubscriberId = (String)inputParameters.get("amSid");
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: subscripber sid " + fSubscriberId);
          
         // Boolean.TRUE.equals handles a missing key and any non-Boolean value by giving false.
         fPinSms = Boolean.TRUE.equals(inputParameters.get("amPinSms")); 
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: pin sms " + fPinSms);
              
         fNewPassword = (String)inputParameters.get("amNewPasswd");
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: new password " + (fNewPassword == null ? null : "******"));
         
         fNewNumber = (String)inputParameters.get("amNewNumber");
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: new number " + fNewNumber);
         
         fSchedule = (String)inputParameters.get("amSchedule");
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: schedule " + fSchedule);
         
         fEmail = (String)inputParameters.get("amEmail");
         amService.getlogService().log(Integer.MIN_VALUE, "AmTask|VAR: email " + fEmail);
      }
   }

   //--------------------------------------------------------------------
   public Event execute() {
      // The response starts as succeeded and its token id is set before any work, so every exit
      // path returns an event the caller can match.
      Hashtable properties = new Hashtable();
      properties.put("id", getUniqueToken());

      Event result = new Event(AmService.AM_EVENT_TRANSACTIONS_RESPONSE, null, properties, Event.RESULT_SUCCEEDED);


      // Declared outside the try so every catch block can report how far the loops got; in the
      // single-Integer branch it stays 0.
      int opsCount = 0;
      
      try {
         // A null input fails at once with index 0 and nothing sent.
         if (fTransactions == null) {
            throw new SyncplatformServiceException(ErrorCodes.INVALID_PARAMETERS_ERROR, "Incorrect event data. An Integer or Vector of integers expected, but received: null");
         }

         if (fTransactions instanceof Integer) {
            // Single code: build, check for cancellation, send, then read the only result at
            // manager index 0.
            AmTask.this.addTransaction((Integer)fTransactions);

            fAmService.getlogService().log(Integer.MIN_VALUE, "AmTask: Sending AM transaction...");
            if (fCancelled) { throw new OperationCancelledException(); }
            fAMManager.send();
            
            // A failed transaction here throws SyncplatformServiceException to the outer catch,
            // which records index 0.
            properties.put("results_"+0, getTransactionResult((Integer) fTransactions, fAMManager.get(0)));
         } else if (fTransactions instanceof Vector) {
            Vector transactions = (Vector)fTransactions;

            int size = transactions.size();
            // Every transaction is built before anything is sent, so one bad code aborts the whole
            // batch: for codes [1, 99, 5], code 99 throws at index 1 and nothing is sent. A
            // non-Integer element fails its cast here, outside addTransaction, and lands in the
            // generic catch as UNKNOWN_ERROR.
            for (opsCount=0;opsCount<size;++opsCount) {
               if (fCancelled) { throw new OperationCancelledException(); }
               AmTask.this.addTransaction((Integer)transactions.elementAt(opsCount));
            }

            fAmService.getlogService().log(Integer.MIN_VALUE, "AmTask: Sending AM transactions...");
            // One send call carries the whole batch.
            fAMManager.send();

            // Results are read back by position, so manager entry i is paired with Vector element
            // i and its type code decides which fields are extracted.
            for (opsCount=0;opsCount<size;++opsCount) {
               if (fCancelled) { throw new OperationCancelledException(); }
               // A failed transaction is caught per element so the loop goes on collecting results
               // for the later ones; for codes [1, 17, 11] where 17 fails, indexes 0 and 2 still
               // get "results_" entries and the event is marked failed with index 1.
               try {
                  properties.put("results_"+opsCount, getTransactionResult((Integer) transactions.elementAt(opsCount), fAMManager.get(opsCount)));
               } catch (SyncplatformServiceException e) {
                  if (!properties.containsKey("incorrectOperationIndex"))
                     failResultEvent(result, opsCount, e.getErrorCode(), e);
               }
            }
         } else {
            // Any other input type is rejected, with its class name in the message.
            throw new SyncplatformServiceException(ErrorCodes.INVALID_PARAMETERS_ERROR, "Incorrect event data. An Integer or Vector of integers expected, but received: "+fTransactions.getClass().getName());
         }
      } catch (SyncplatformServiceException ex) {
         // Failures from the checks, from building a transaction or from the single-code result
         // all arrive here with opsCount at the index reached.
         if (!properties.containsKey("incorrectOperationIndex"))
            failResultEvent(result, opsCount, ex.getErrorCode(), ex);
         return result;
      } catch (HttpException ex) {
         // 403 and 503 get failure codes 31 and 8. Any other HTTP status is the result code.
         if (ex.getStatusCode() == 403) {
            failResultEvent(result, opsCount, ErrorCodes.SERVER_FORBIDDEN_ERROR, ex);
            return result;
         }

         // A 503 maps to SERVER_BUSY_ERROR; for other statuses such as 404, the status itself
         // becomes resultCode 404.
         if (ex.getStatusCode() == 503) {
            failResultEvent(result, opsCount, ErrorCodes.SERVER_BUSY_ERROR, ex);
         } else {
            failResultEvent(result, opsCount, ex.getStatusCode(), ex);
         }
         return result;
      } catch (TransportException ex) {
         // Transport problems below HTTP are reported as COMMUNICATION_ERROR with the current
         // index.
         failResultEvent(result, opsCount, ErrorCodes.COMMUNICATION_ERROR, ex);
         return result;
      } catch (OperationCancelledException e) {
         // Cancellation only changes the operation result; no failure index, exception or result
         // code is added, even if the batch was already sent.
         result.setOperationResult(Event.RESULT_CANCELLED);
         return result;
      } catch (Exception ex) {
         // Catches everything else, such as the ClassCastException from a non-Integer Vector
         // element, as UNKNOWN_ERROR.
         failResultEvent(result, opsCount, ErrorCodes.UNKNOWN_ERROR, ex);
         return result;
      } finally {
         // Runs after every return above, so the manager is released whether the batch succeeded,
         // failed or was cancelled.
         fAMManager = null;
      }

      return result;
   }


   //--------------------------------------------------------------------
   private void failResultEvent(Event result, int opsCount, int errorCode, Exception ex) {
      // Marks the event failed and logs the index and code with the exception; the three
      // properties below describe the failure to the event's receiver.
      result.setOperationResult(Event.RESULT_FAILED);
      fAmService.getlogService().log(1000, "AmTask: AM transaction failure: "+opsCount+", errorCode "+errorCode, ex);
      // Zero-based position of the failing transaction in the input Vector, or 0 for a single
      // code.
      result.getProperties().put("incorrectOperationIndex", new Integer(opsCount));
      result.getProperties().put("exception", ex);
      // A service error code or, for unmapped HTTP failures, the raw HTTP status.
      result.getProperties().put("resultCode", new Integer(errorCode));
   }

   //--------------------------------------------------------------------
   private void addTransaction(Integer type) throws SyncplatformServiceException {
      // Maps one type code to an AMTransaction factory, fills it from the task's fields and queues
      // it on the manager; a null code adds nothing and raises no error.
      fAmService.getlogService().log(Integer.MIN_VALUE, "AmTask: Adding AM transaction: "+type);

      try {
         if (type != null) {
            AMTransaction amTransaction = null;

            // Codes 7 and 33 send the account name as the number, while code 6 sends the phone
            // number; the remaining codes pass fields straight to their factory.
            switch (type.intValue()) {
               case 1:
                  amTransaction = AMTransaction.createUpdatesCheck(fPhoneNumber, fDeviceModel, fClientVersion, fDeviceBaseModel);
                  break;
               case 2:
                  amTransaction = AMTransaction.createRetrieveLongCodes(fPhoneNumber, fUserName, fDeviceModel, fClientVersion, fDeviceBaseModel, null);
                  break;
               case 5:
                  amTransaction = AMTransaction.createRequestPIN(fAccountName, fUserName, fDeviceModel, fDeviceBaseModel, fClientVersion, fIsTabletApp);
                  break;
               // Code 6 also sends PIN, PIN-by-SMS flag, device details, email and subscriber id,
               // all possibly null when the input lacked them.
               case 6:
                  amTransaction = AMTransaction.createCreateNew();
                  amTransaction.setNumber(fPhoneNumber);
                  amTransaction.setPin(fPassword);
                  amTransaction.setPinSms(fPinSms);
                  amTransaction.setDeviceId(fDeviceId);
                  amTransaction.setDeviceModel(fDeviceModel);
                  amTransaction.setClientVersion(fClientVersion);
                  amTransaction.setBaseModel(fDeviceBaseModel);
                  amTransaction.setEmail(fEmail);
                  amTransaction.setSubscriberId(fSubscriberId);
                  break;
               case 7:
                  amTransaction = AMTransaction.createReuseOld();
                  amTransaction.setNumber(fAccountName);
                  amTransaction.setPin(fPassword);
                  amTransaction.setPinSms(fPinSms);
                  amTransaction.setDeviceId(fDeviceId);
                  amTransaction.setDeviceModel(fDeviceModel);
                  amTransaction.setClientVersion(fClientVersion);
                  amTransaction.setBaseModel(fDeviceBaseModel);
                  amTransaction.setEmail(fEmail);                 
                  amTransaction.setSubscriberId(fSubscriberId);
                  break;
               // Code 8 takes the subscriber id as a separate setter after the factory call.
               case 8:
                  amTransaction = AMTransaction.createUpdateDevice(fAccountName, fUserName, fPassword, fDeviceId, fDeviceModel, fClientVersion, fDeviceBaseModel);
                  amTransaction.setSubscriberId(fSubscriberId);
                  break;
               case 11:
                  amTransaction = AMTransaction.createGetItemsNumber(fAccountName, fAuthUserName, fAuthPassword, 0, fClientVersion);
                  break;
               case 12:
                  amTransaction = AMTransaction.createChangePIN(fAccountName, fUserName, fPassword, fNewPassword, fDeviceModel, fDeviceBaseModel, fClientVersion, fDeviceId);
                  break;
               case 13:
                  amTransaction = AMTransaction.createUpdatePhoneNumber(fPhoneNumber, fAuthUserName, fAuthPassword, fDeviceId, fNewNumber, fClientVersion);
                  break;
               case 14:
                  amTransaction = AMTransaction.createForgotPIN(fAccountName, fUserName, fClientVersion, 2);
                  break;
               case 31:
                  amTransaction = AMTransaction.createStoreSchedule(fAccountName, fAuthUserName, fAuthPassword, fSchedule, fClientVersion);
                  break;
               case 32:
                  amTransaction = AMTransaction.createRestoreSchedule(fAccountName, fAuthUserName, fAuthPassword, fClientVersion);
                  break;
               case 17:
                  amTransaction = AMTransaction.createGetAccountStatus(fAccountName, fUserName, fClientVersion);
                  break;
               case 18:
                  amTransaction = AMTransaction.createCheckUser(fPhoneNumber, fClientVersion);
                  amTransaction.setSubscriberId(fSubscriberId);
                  break;
               case 33:
                  amTransaction = AMTransaction.createCreateAccountOnly();
                  amTransaction.setNumber(fAccountName);
                  amTransaction.setPin(fPassword);
                  amTransaction.setPinSms(fPinSms);
                  amTransaction.setDeviceId(fDeviceId);
                  amTransaction.setDeviceModel(fDeviceModel);
                  amTransaction.setClientVersion(fClientVersion);
                  amTransaction.setBaseModel(fDeviceBaseModel);
                  amTransaction.setEmail(fEmail);
                  amTransaction.setSubscriberId(fSubscriberId);
                  break;
               // An unlisted code, for example 3 or 99, is rejected with INVALID_PARAMETERS_ERROR
               // before any transaction of the batch is sent.
               default:
                  throw new SyncplatformServiceException(ErrorCodes.INVALID_PARAMETERS_ERROR, "Unknown AM transaction type: "+type.intValue());
            }

            if (amTransaction != null) {
               // Every queued transaction carries the platform read from session preferences,
               // which is "" or null when none was read.
               amTransaction.setPlatform(fPlatform);
               fAMManager.add(amTransaction);
            }
         }
      } catch (ClassCastException ex) {
         // A ClassCastException is reported as an invalid-parameter error carrying its message.
         throw new SyncplatformServiceException(ErrorCodes.INVALID_PARAMETERS_ERROR, ex.getMessage());
      }
   }


   //--------------------------------------------------------------------
   private Hashtable getTransactionResult(Integer type, AMTransaction amTransaction) throws TransportException, OperationCancelledException, SyncplatformServiceException {
      // Result 0 means success and yields a Hashtable of fields chosen by type code; any other
      // result is mapped to a service error code and thrown, so the caller gets either data or an
      // exception.
      int amTransactionResult = amTransaction.getResult();

      fAmService.getlogService().log(Integer.MIN_VALUE, "AmTask: AM transaction completed, type = "+type+", result = "+amTransactionResult);

      Hashtable results = new Hashtable();

      // Optional values are stored only when present, since a Hashtable cannot hold null; codes
      // with no case below (12, 13, 14, 33) succeed with an empty table.
      if (amTransactionResult == 0) {// SyncPlatForm Success
         String value;

         switch (type.intValue()) {
            case 1:
               results.put("status", new Integer(amTransaction.getStatus()));
               value = amTransaction.getUrl();
               if (value != null) {
                  results.put("updUrl", value);
               }
               break;

            // Codes 6 and 7 share one extraction: server user name, expiration date and PIN when
            // present, plus the task's own account name.
            case 7:
            case 6:
               value = amTransaction.getUserName();
               if (value != null) {
                  results.put("userName", value);
               }
               if (amTransaction.isExpirationDate()) {
                  results.put("expirationDate", amTransaction.getExpirationDate());
               }
               if (amTransaction.hasPin()){
            	   results.put("pin", amTransaction.getPin());
               }
               if (fAccountName!=null){
            	   System.out.println("AmTAsk + fAccountName"+fAccountName);
            	   results.put("accountName", fAccountName);
               }
               break;

            case 5:            	
            	results.put("status", new Integer(amTransaction.getStatus()));
                if (amTransaction.hasPin()){
             	   results.put("pin", amTransaction.getPin());
                }
                break;

            case 11:
               results.put("itemsNum", new Integer(amTransaction.getItemsNum()));
               break;

            case 2:
               Vector countryList = amTransaction.getCountryList();
               if (countryList != null){
            	   results.put("countries", countryList);
               }
               break;

            // Code 17 stores the status under "accountStatus" rather than "status", followed by
            // the optional expiration date and account states list.
            case 17:

               results.put("accountStatus", new Integer(amTransaction.getStatus()));
               if(amTransaction.isExpirationDate()) {
            	   results.put("expirationDate", amTransaction.getExpirationDate());
               }
               if (amTransaction.hasAccountStates()) {
            	   results.put("accountStatesList", amTransaction.getAccountStates());
               }
               break;
               
            case 18:
               // The user name is returned only when the server status is 1; any other status
               // yields an empty table.
               if (amTransaction.getStatus() == 1)
               {
            	   value = amTransaction.getUserName();
            	   if (value != null){
                	   results.put("userName", value);
            	   }
               }
               break;

           case 8:
        	   if (amTransaction.hasPin()){
            	   results.put("pin", amTransaction.getPin());
               }
               
               break;
               
           // Code 32 returns the stored rule as "amSchedule" and echoes the task's user name, auth
           // password and device id, each only when set.
           case 32:
        	   value = amTransaction.getRule();
        	   
        	   if (fUserName!=null){
        		   results.put("userName", fUserName);
        	   }
        	   
        	   if (fAuthPassword!=null){
        		   results.put("authPasswd", fAuthPassword);
        	   }
        	   if (fDeviceId!=null){
        		   results.put("device_id", fDeviceId);
        	   }
        	   
               if (value != null){
                  results.put("amSchedule", value);
               }
        	   
               break;
               
           // Code 31 returns no server data, only the same echoed task fields as code 32.
           case 31:
        	   
        	   if (fUserName!=null){
        		   results.put("userName", fUserName);
        	   }
        	   
        	   if (fAuthPassword!=null){
        		   results.put("authPasswd", fAuthPassword);
        	   }
        	   if (fDeviceId!=null){
        		   results.put("device_id", fDeviceId);
        	   }        	   
               break;
               
        }

      } else {
         int errorCode;
         // SyncPlatForm failure: map the AM result to a service error code
         switch (amTransactionResult) {
            case 1:
               errorCode = ErrorCodes.RESULT_FAILED;
               break;
            case 2:
               errorCode = ErrorCodes.FMS_CONNECTION_FAILED;
               break;
            case 3:
               errorCode = ErrorCodes.AUTHENTICATION_ERROR;
               break;
            case 4:
               errorCode = ErrorCodes.OPERATION_NOT_ALLOWED;
               break;
            case 5:
               errorCode = ErrorCodes.DEVICE_LOCKED;
               break;
            case 6:
               errorCode = ErrorCodes.USER_NOT_ELIGIBLE;
               break;
		   case 11:
			   errorCode = ErrorCodes.ACCOUNT_LOCKED;
			   break;
			case 12:
				errorCode = ErrorCodes.INVALID_ACCOUNT_STATE;
				break;
            default:
               errorCode = ErrorCodes.CONFIGURATION_ERROR;
               break;
         }                                           // switch

         // The message keeps the raw AM result, so a result of 3 gives AUTHENTICATION_ERROR with
         // "result code: 3".
         throw new SyncplatformServiceException(errorCode, "AM transaction failed with the result code: "+amTransactionResult);
      }

      return results;
   }

   //--------------------------------------------------------------------
   public void cancel() {
      // Only sets the flag; execute stops at its next check, and the manager learns of it through
      // isInterruptRequested.
      fCancelled = true;
   }

   //--------------------------------------------------------------------
   public Object getUniqueToken() {
      // The token given to the constructor, also placed in the response's "id" property.
      return fUniqueToken;
   }

   //--------------------------------------------------------------------
   public boolean isInterruptRequested() {
      // Reports the same flag cancel() sets, which the manager can poll while sending.
      return fCancelled;
   }
}
