// Admin action "Reload server configuration": reads the configuration documents again and reloads the server's components, modules and daemons.
import com.cyteto.v20.application.Server;

public class Action_ReloadConfigs {

    public Action_ReloadConfigs( parameters ) {
        Server.getServer().reload();
    }

}
