/*
 * Periodic job that clears the delay_request table. It deletes rows marked Completed and rows
 * inserted more than three hours before the run, all in one delete statement. The server
 * connection it borrows is always handed back in the finally block, even when the delete fails.
 */
package ischool.dsa.service.handler.delay;

import ischool.dsa.interfaces.scheduled.AbstractScheduleExecutor;
import ischool.dsa.server.Server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

public class DelayRequestCleanSchedule extends AbstractScheduleExecutor
{
    @Override
    public void run()
    {
        Connection connection = Server.getServerHandler().getServerConnection(this);

        // removes completed requests and any request older than three hours
        String sql = "delete from delay_request where status=? or (insert_timestamp<?)";
        // The cutoff comes from the local clock at run time: a run at 14:00 removes rows whose
        // insert_timestamp is earlier than 11:00.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR, -3);
        Timestamp t = new Timestamp(c.getTimeInMillis());

        try
        {
            PreparedStatement ps = connection.prepareStatement(sql);
            // The status text must match exactly what the delay handler writes when it stores a
            // finished response.
            ps.setString(1, "Completed");
            ps.setTimestamp(2, t);
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e)
        {
            // cleanup errors are ignored
        }
        finally
        {
            Server.getServerHandler().closeServerConnection(connection);
        }
    }
}
