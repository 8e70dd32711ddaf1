// Stand-in for the interface the data-binding compiler generates into each app: databinding-runtime
// refers to it but does not ship it. With no binding adapters in the app it is empty, as generated.
package androidx.databinding;

public interface DataBindingComponent {
}
