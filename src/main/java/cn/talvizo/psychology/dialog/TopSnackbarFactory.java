package cn.talvizo.psychology.dialog;

/**
 * Its layout listeners set snackbar text after layout.
 */
public class TopSnackbarFactory {
}
