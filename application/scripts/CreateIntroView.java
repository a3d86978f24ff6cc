// Content of the classic intro tab and of the start page: a welcome line in the view passed in.
import com.cyteto.v20.gui.Geometry;

public class CreateIntroView {

    public CreateIntroView( parameters ) {
        view = parameters.getView();
        view.addLabel( new Geometry(), "Welcome, " + parameters.getApplication().getUser().getName() );
    }

}
