crm=true
