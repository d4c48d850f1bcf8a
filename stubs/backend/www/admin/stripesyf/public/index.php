<!-- Stands in for the Stripe payment page of the app's PHP backend, which can't be had. It changes nothing. -->
<!DOCTYPE html>
<html lang="it"><head><meta charset="utf-8"><title>Pagamento con carta</title></head>
<body><h1>Pagamento con carta</h1><p>Il pagamento online non è ricostruito qui: questa pagina fa le veci di quella vera e non cambia nulla. L'ordine resta non pagato.</p></body></html>
