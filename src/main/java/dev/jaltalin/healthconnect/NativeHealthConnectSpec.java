/*
 * Declares the abstract React Native bridge module that exposes these native calls to JavaScript
 * under one module name, as a classic bridge module that also implements the TurboModule marker. A
 * concrete subclass supplies every method body. Most methods report their outcome through the
 * trailing Promise, which the subclass must resolve or reject exactly once so the JavaScript
 * caller is not left waiting.
 */
package dev.jaltalin.healthconnect;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeHealthConnectSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this string, and JavaScript finds the module by it, so renaming it breaks
   * every lookup from the script side.
   */
  public static final String NAME = "HealthConnect";

  public NativeHealthConnectSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void initialize(String sdkVersion, Promise promise);

  @ReactMethod
  public abstract void getGrantedPermissions(Promise promise);

  @ReactMethod
  public abstract void requestPermission(ReadableArray permissions, Promise promise);

  @ReactMethod
  public abstract void insertRecords(ReadableArray records, Promise promise);

  @ReactMethod
  public abstract void revokeAllPermissions(Promise promise);

  @ReactMethod
  public abstract void readRecords(String type, ReadableMap options, Promise promise);

  @ReactMethod
  public abstract void readRecord(String type, String uuid, Promise promise);

  @ReactMethod
  public abstract void aggregateRecord(ReadableMap options, Promise promise);

  @ReactMethod
  public abstract void aggregateGroupByPeriod(ReadableMap options, Promise promise);

  @ReactMethod
  public abstract void aggregateGroupByDuration(ReadableMap options, Promise promise);

  /**
   * Records can be selected by two id lists, one of uuids and one of client record ids, with the
   * same record type.
   */
  @ReactMethod
  public abstract void deleteRecordsByUuids(String type, ReadableArray ids, ReadableArray clientRecordIds, Promise promise);

  @ReactMethod
  public abstract void deleteRecordsByTimeRange(String type, ReadableMap timeRange, Promise promise);

  @ReactMethod
  public abstract void getChanges(ReadableMap options, Promise promise);

  /**
   * Has no Promise, so JavaScript gets no result or error back from this call.
   */
  @ReactMethod
  public abstract void openHealthConnectSettings();

  @ReactMethod
  public abstract void getSdkStatus(String providerPackageName, Promise promise);

  /**
   * The provider package may be null, unlike in getSdkStatus.
   */
  @ReactMethod
  public abstract void openHealthConnectDataManagement(@Nullable String providerPackageName);

  /**
   * The feature arrives as a double because React Native passes JavaScript numbers across the
   * bridge as doubles.
   */
  @ReactMethod
  public abstract void getFeatureStatus(double feature, Promise promise);

  @ReactMethod
  public abstract void requestExerciseRoute(String sessionUUID, Promise promise);
}
