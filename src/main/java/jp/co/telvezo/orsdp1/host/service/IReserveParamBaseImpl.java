/*
 * Declares two string getters that implementers fill in; it holds no state or defaults.
 */
package jp.co.telvezo.orsdp1.host.service;

/**
 * Gives the user id and OS name that every reservation of this device carries.
 */
public interface IReserveParamBaseImpl {
    String getUserId();

    String getOsName();
}
