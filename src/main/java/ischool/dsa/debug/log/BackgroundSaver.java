package ischool.dsa.debug.log;

import ischool.dsa.debug.log.config.LogConfig;
import ischool.dsa.debug.log.saver.ILogSaver;
import ischool.dsa.server.Server;
import ischool.dsa.utility.ExceptionUtil;
import ischool.dsa.utility.mail.JavaMail;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class BackgroundSaver implements Runnable {
    private static final String SUBJECT = "Oops, Log 寫入失敗";

    public void run() {
        List<Logger> logs = StaticLogSaver.poll();

        ILogSaver saver = null;
        try {

            if (logs.size() > 0) {
                try {
                    saver = LogFactory.createLogSaver();
                    saver.initialize();

                    saver.save(logs);

                } finally {
                    if (saver != null) {
                        saver.saveCompleted();
                    }
                }
            }

        } catch (Exception ex) {
            occuredException(saver, ex);

        } finally {
            System.gc();
        }
    }

    public void saveSync(Logger log) {
        ILogSaver saver = null;

        try {
            try {
                saver = LogFactory.createLogSaver();
                saver.initialize();

                saver.save(log);

            } finally {
                if (saver != null) {
                    saver.saveCompleted();
                }
            }

        } catch (Exception ex) {
            occuredException(saver, ex);

        }
    }

    private void occuredException(ILogSaver saver, Exception ex) {
        LogConfig config = Server.getServerHandler().getLogConfig();

        if (!config.isOnErrorReport()) {
            return;
        }

        if (config.getReportEmails().size() == 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Server Information : ").append(Server.SERVER_NAME).append("\n");

        InetAddress localMachine = null;
        try {
            localMachine = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
        }

        if (localMachine != null) {
            String localMachineName = localMachine.getCanonicalHostName();
            String localMachineAddr = localMachine.getHostAddress();

            sb.append("MachineName : ").append(localMachineName).append("\n");
            sb.append("MachineAddr : ").append(localMachineAddr).append("\n");
        }

        if (saver != null) {
            sb.append("Logger information : ").append(saver.getInformation()).append("\n");
        }

        String msg = ExceptionUtil.getErrorMessage(ex);
        sb.append(msg);

        StringBuilder emails = new StringBuilder();
        List<String> emailList = config.getReportEmails();
        for (int i = 0; i < emailList.size(); i++) {
            String email = emailList.get(i);
            emails.append(email);
            if (i < emailList.size() - 1) {
                emails.append(",");
            }
        }

        try {
            JavaMail.sendMail(SUBJECT, sb.toString(), emails.toString());
        } catch (Exception e) {
            // 發送信件失敗時, 不作任何處理
        }
    }
}
