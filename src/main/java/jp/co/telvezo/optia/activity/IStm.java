/*
 * Declares a single no-argument action that callers run through execute.
 */
package jp.co.telvezo.optia.activity;

public interface IStm {
	void execute();
}
