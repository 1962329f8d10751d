/*
 * Turns a service call into a polled, two-phase job tracked in the delay_request table. A call
 * without a DelayID stores the request XML with status Preparing under a fresh UUID and answers
 * with that ID. A later call carrying the ID reads the row. Completed returns the stored response
 * content, and Executing returns a Status of Executing. Preparing marks the row Executing, runs
 * the target service's handler on the stored request in the same context, then saves the response
 * and marks the row Completed. If the target handler throws, the row is deleted and the exception
 * rethrown.
 */
package ischool.dsa.service.handler.delay;

import ischool.dsa.application.IApplication;
import ischool.dsa.contract.IContract;
import ischool.dsa.core.IDSARuntimeContext;
import ischool.dsa.exception.DSAServerException;
import ischool.dsa.interfaces.IServiceContext;
import ischool.dsa.interfaces.core.IService;
import ischool.dsa.interfaces.core.IServiceHandler;
import ischool.dsa.interfaces.core.ServiceEntity;
import ischool.dsa.server.Server;
import ischool.dsa.utility.DSRequest;
import ischool.dsa.utility.DSResponse;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.StringHelper;
import ischool.dsa.utility.XmlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.w3c.dom.Element;

public class DelayServiceHandler implements IServiceHandler
{
    /**
     * Target service recorded on a first call; on later calls the row's target_service is used
     * instead.
     */
    private String _serviceName;

    public DelayServiceHandler(String serviceName)
    {
        this._serviceName = serviceName;
    }

    @Override
    public void setServiceEntity(ServiceEntity serviceEntity)
    {
        // nothing to do!
    }

    @Override
    public void execute(IServiceContext context)
    {
        // ex. <DelayID>{delayId}</DelayID>
        // Response while executing
        //   <Response>
        //       <Status>Executing</Status>
        //   </Response>

        IContract c = (IContract) context.getContract();
        // A new request records the contract and application this handler is bound to as its
        // target.
        String contractName = c.getName();
        String appName = c.getApplicationName();
        String serviceName = _serviceName;
        // Initial status of every new row; it decides the branch taken on the next call with this
        // ID.
        String status = "Preparing";
        String requestString = context.getDSRequest().getXML();
        String responseString = "";

        // content
        DSRequest req = context.getDSRequest();
        // An empty or whitespace-only DelayID selects the first-call path.
        String delayID = req.getParameter("DelayID");

        // Each branch closes this connection in its finally block, so later steps fetch a new
        // connection before touching the table.
        Connection connection = Server.getServerHandler().getServerConnection(this);

        // is first call!
        if (StringHelper.isNullOrWhiteSpace(delayID))
        {
            String sql = "insert into delay_request (id,target_application, target_contract,target_service,status,request) values (?,?,?,?,?,?)";
            // A random UUID is both the row key and the token the client sends back.
            delayID = UUID.randomUUID().toString();
            try
            {
                PreparedStatement ps = connection.prepareStatement(sql);
                ps.setString(1, delayID);
                ps.setString(2, appName);
                ps.setString(3, contractName);
                ps.setString(4, serviceName);
                ps.setString(5, status);
                ps.setString(6, requestString);
                ps.executeUpdate();
                ps.close();
            }
            catch (SQLException e)
            {
                throw new DSAServerException(DSStatus.DelayRequestError("Preparing delay request occured a SQLException."), e);
            }
            finally
            {
                Server.getServerHandler().closeServerConnection(connection);
            }

            // first call! will retuen DelayID.
            Element rsp = XmlUtil.createElement("Response");
            // The client must resend this value as DelayID to poll for the result.
            XmlUtil.addElement(rsp, "DelayID", delayID);
            context.getDSResponse().setContent(rsp);

            return;
        }

        // not first call!
        /*
			1. Preparing->Executing(first)
			2. Completed->response(first call)
			3. Executing->wait
			*/
        String sql = "select * from delay_request where id=?";
        try
        {
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setString(1, delayID);
            ResultSet rs = ps.executeQuery();

            // Row values overwrite the locally derived names, so the target stored at the first
            // call is what runs, not this handler's own service.
            if (rs.next())
            {
                appName = rs.getString("target_application");
                contractName = rs.getString("target_contract");
                serviceName = rs.getString("target_service");
                status = rs.getString("status");
                requestString = rs.getString("request");
                responseString = rs.getString("response");
            }
            else
            {
                rs.close();
                ps.close();
                // Unknown IDs end here, including rows deleted after a failed run.
                throw new DSAServerException(DSStatus.DelayRequestError("Delay request not found."));
            }
            rs.close();
            ps.close();
        }
        catch (SQLException e)
        {
            throw new DSAServerException(DSStatus.DelayRequestError("Preparing delay request occured a SQLException."), e);
        }
        finally
        {
            Server.getServerHandler().closeServerConnection(connection);
        }

        // Status checks ignore case; a status other than Completed, Executing or Preparing leaves
        // the response content unset.
        if (status.equalsIgnoreCase("Completed"))
        {
            // The stored response XML is reparsed so that only its content element is copied into
            // the current response.
            DSResponse rsp = new DSResponse(responseString);
            Element content = rsp.getContent();
            context.getDSResponse().setContent(content);
            return;
        }

        // The target is still running from an earlier poll, so only the waiting status is
        // returned.
        if (status.equalsIgnoreCase("Executing"))
        {
            Element r = XmlUtil.createElement("Response");
            XmlUtil.addElement(r, "Status", "Executing");

            context.getDSResponse().setContent(r);

            return;
        }


        if (status.equalsIgnoreCase("Preparing"))
        {
            // first call by client!
            // update DelayRequest status = executing

            connection = Server.getServerHandler().getServerConnection(this);
            // The row is marked Executing before the target runs, so polls that read it afterwards
            // get the waiting answer rather than starting the run again.
            sql = "update delay_request set status=? where id=?";
            PreparedStatement ps;
            try
            {
                ps = connection.prepareStatement(sql);
                ps.setString(1, "Executing");
                ps.setString(2, delayID);
                ps.executeUpdate();
            }
            catch (SQLException ex)
            {
                throw new DSAServerException(DSStatus.DelayRequestError("Update delay status occured a SQLException."), ex);
            }
            finally
            {
                Server.getServerHandler().closeServerConnection(connection);
            }

            // second call another contract service.
            req = new DSRequest(requestString);
            IDSARuntimeContext rt = (IDSARuntimeContext)context;
            rt.setDSRequest(req);

            IApplication app = Server.getApplication(appName);
            c = app.getContract(contractName);
            IService service = c.getService(serviceName);
            // The target handler writes its result into rt's DSResponse; rt is the same context
            // object this method received.
            IServiceHandler sh = service.getServiceHandler();
            try
            {
                sh.execute(rt);
            }
            catch (RuntimeException ex)
            {
                // remove the delay request so later polls do not wait on it.
                connection = Server.getServerHandler().getServerConnection(this);
                try
                {
                    ps = connection.prepareStatement("delete from delay_request where id=?");
                    ps.setString(1, delayID);
                    ps.executeUpdate();
                }
                catch (SQLException sqlEx)
                {
                    // keep the original exception.
                }
                finally
                {
                    Server.getServerHandler().closeServerConnection(connection);
                }
                // The original exception reaches the caller after the cleanup, even if the delete
                // failed.
                throw ex;
            }

            // second get DSResponse!
            DSResponse rsp = rt.getDSResponse();

            // third save response DelayRequest status= Completed
            connection = Server.getServerHandler().getServerConnection(this);
            // Status and response are saved in one update, so the next poll finds Completed
            // together with its content.
            sql = "update delay_request set status=?,response=? where id=?";
            try
            {
                ps = connection.prepareStatement(sql);
                ps.setString(1, "Completed");
                ps.setString(2, rsp.getXML());
                ps.setString(3, delayID);
                ps.executeUpdate();
            }
            catch (SQLException ex)
            {
                throw new DSAServerException(DSStatus.DelayRequestError("Update delay status occured a SQLException."), ex);
            }
            finally
            {
                Server.getServerHandler().closeServerConnection(connection);
            }

            // FINAL. return DSResponse Content
            Element content = rsp.getContent();
            context.getDSResponse().setContent(content);

            return;
        }
    }
}
