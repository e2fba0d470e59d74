/*
 * Runs one allowed command at a time as a child process and collects its standard output without
 * ever blocking the caller. A caller starts a run with popen, calls pwait repeatedly until it
 * stops returning EINPROGRESS, then collects the stored Shell.Result with pclose. The Status
 * constants form a cycle, IDLE to OPENED to DONE and back to IDLE, and every method checks that
 * state first. Output is drained only as far as the pipe already holds it, and the timeout is
 * measured from popen on the uptime clock.
 */
package jp.co.telvezo.ore1.host.shell;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import jp.co.telvezo.orcp1.host.Shell;

public class ShellProcess implements Shell.IShellProcess {
	public static final int DEFAULT_BUFFER_SIZE = 1024;
	public static final int DEFAULT_TIMEOUT_MILLIS = 60 * 1000;

	private static final String TAG = "ShellProcess";

	private static final int EOK = 0;
	private static final int EINPROGRESS = 3;
	private static final int EILLSTAT = 7;

	/**
	 * Fixed results are stored for pclose in the same shape pwait builds, with the exit code
	 * second and the message third; a timeout or a refused command reports status EOK with exit
	 * code -1.
	 */
	private static final Shell.Result RESULT_TIMEOUT = new Shell.Result(EOK, -1, "Timeout");
	private static final Shell.Result RESULT_NOT_PERMITTED = new Shell.Result(EOK, -1, "This command is not permitted");
	private static final Shell.Result RESULT_OPEN_FAILED = new Shell.Result(-1, -1, "");

	private final byte[] mBuffer;
	private final long mTimeoutMillis;

	private int mStatus = Status.IDLE;
	private Process mProcess = null;
	private InputStream mInputStream = null;
	private long mStartMillis = 0;
	private StringBuffer mResponseBuilder = null;
	private Shell.Result mResult = null;

	public ShellProcess(long timeoutMillis, int bufferSize) {
		mTimeoutMillis = timeoutMillis;
		this.mBuffer = new byte[bufferSize];
	}

	public ShellProcess() {
		this(DEFAULT_TIMEOUT_MILLIS, DEFAULT_BUFFER_SIZE);
	}

	/* (非 Javadoc)
	 * @see jp.co.telvezo.orcp1.host.Shell.IShellProcess#popen(java.lang.String)
	 */
	public int popen(String command0) {
		int result = EOK;
		// The command is split on single spaces and only the first token is checked against the
		// allowed list, so "ping -c 1 host" runs ping with three arguments; two spaces in a row
		// produce an empty argument.
		String[] command = command0.split(" ");
		String commandName = command[0];

		// Only one run at a time is allowed, and a second popen before pclose is refused without
		// touching the current run.
		if (mStatus != Status.IDLE) {
			Log.e(TAG, String.format("command is still runnning. ignore '%s'.", commandName));
			result = EILLSTAT;
		}
		else if (canOpen(commandName) == false) {
			// A refused command still moves to DONE, so popen returns EOK and the refusal message
			// reaches the caller through pclose.
			result = setResult(RESULT_NOT_PERMITTED);
		}
		else {
			ProcessBuilder process = new ProcessBuilder(command);
			try {
				mProcess = process.start();
			}
			catch (IOException e) {
				Log.e(TAG, "ProcessBuilder#start() failed." + e);
				return setResult(RESULT_OPEN_FAILED);
			}

			mInputStream = mProcess.getInputStream();
			// The uptime clock is unaffected by wall-clock changes, and this value starts the
			// timeout window.
			mStartMillis = SystemClock.uptimeMillis();
			mResponseBuilder = new StringBuffer();
			setStatus(Status.OPENED);
		}

		return result;
	}

	/* (非 Javadoc)
	 * @see jp.co.telvezo.orcp1.host.Shell.IShellProcess#pwait()
	 */
	public int pwait() {
		int result = EOK;

		// Once DONE, pwait keeps returning EOK until pclose resets the state.
		if (mStatus == Status.DONE) {
			// processed
		}
		else if (mStatus != Status.OPENED) {
			result = EILLSTAT;
		}
		else {
			// Taken before reading: what a command that had exited wrote is all in the pipe then.
			boolean terminated = isTerminated();
			try {
				// This reads only the bytes available right now, so pwait returns promptly while
				// the command is still writing.
				appendResponse();
			}
			catch (IOException e) {
				// If reading fails, the run finishes with the output gathered so far and exit code
				// 0.
				e.printStackTrace();
				String message = mResponseBuilder.toString();
				return setResult(new Shell.Result(EOK, 0, message));
			}

			if (terminated == true) {
				int code = mProcess.exitValue();
				String message = mResponseBuilder.toString();
				// Closes the exited process's streams.
				mProcess.destroy();
				result = setResult(new Shell.Result(EOK, code, message));
			}
			else if (SystemClock.uptimeMillis() > mStartMillis + mTimeoutMillis) {
				try {
					mInputStream.close();
				}
				catch (IOException e) {
					Log.e(TAG, "failed to close mInputStream." + e);
				}
				mProcess.destroy();
				result = setResult(RESULT_TIMEOUT);
			}
			else {
				result = EINPROGRESS;
			}
		}

		return result;
	}

	/* (非 Javadoc)
	 * @see jp.co.telvezo.orcp1.host.Shell.IShellProcess#pclose()
	 */
	public Shell.Result pclose() {
		// This returns null unless a result is ready; only this call returns the object to IDLE so
		// that popen will accept a new command.
		Shell.Result result;

		if (mStatus != Status.DONE) {
			result = null;
		}
		else {
			setStatus(Status.IDLE);
			result = mResult;
		}

		return result;
	}

	/**
	 * The match is exact and case-sensitive against a fixed list, and subclasses may override the
	 * check.
	 */
	protected boolean canOpen(String command) {
		boolean result = true;
		String[] includePermittedCommands = {
			"netcfg",
			"ifconfig",
			"netstat",
			"ping",
			"route",
		};

		result = false;
		for (String permittedCommand : includePermittedCommands) {
			if (command.equals(permittedCommand) == true) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Each chunk is decoded with the platform default charset, and the method returns whether
	 * anything was appended; pwait ignores that return value.
	 */
	private boolean appendResponse() throws IOException {
		boolean result = false;
		while ((mInputStream != null) && (mInputStream.available() > 0)) {
			int len = mInputStream.read(mBuffer);
			if (len > 0) {
				mResponseBuilder.append(new String(mBuffer, 0, len));
				result = true;
			}
		}
		return result;
	}

	/**
	 * exitValue throws IllegalThreadStateException while the process runs, which is how a live
	 * process is detected; with no process at all, the result counts as terminated.
	 */
	private boolean isTerminated() {
		boolean result = true;
		if (mProcess != null) {
			try {
				mProcess.exitValue();
			}
			catch (IllegalThreadStateException e) {
				result = false;
			}
		}
		return result;
	}

	private void setStatus(int status) {
		mStatus = status;
	}

	/**
	 * This returns EOK so that popen and pwait can hand the result straight back after storing it
	 * and moving to DONE.
	 */
	private int setResult(Shell.Result result) {
		mResult = result;
		setStatus(Status.DONE);
		return EOK;
	}

	private class Status {
		private static final int IDLE = 0;
		private static final int OPENED = 1;
		private static final int DONE = 2;
	}
}
